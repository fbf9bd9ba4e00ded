;; Reads and writes the result paths of a project's delta analyses.
(ns lorvanor.features.delta-analysis.delta-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn delta-analyses-with-result-paths [conn project-id]
  (jdbc/query conn ["SELECT id, resultpath FROM delta_analyses WHERE project_id = ?" project-id]))

(defn update-delta-result-path! [conn id path]
  (jdbc/update! conn :delta_analyses {:resultpath path} ["id = ?" id]))
