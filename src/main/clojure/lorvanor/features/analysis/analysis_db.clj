;; Reads and writes the result folders of a project's analyses.
(ns lorvanor.features.analysis.analysis-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn analyses-with-result-paths [conn project-id]
  (jdbc/query conn ["SELECT id, resultdir FROM analyses WHERE project_id = ?" project-id]))

(defn update-analysis-result-path! [conn id path]
  (jdbc/update! conn :analyses {:resultdir path} ["id = ?" id]))
