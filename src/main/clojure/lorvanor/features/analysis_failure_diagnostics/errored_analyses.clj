;; Reads and writes a project's record of its last failed analysis.
(ns lorvanor.features.analysis-failure-diagnostics.errored-analyses
  (:require [clojure.java.jdbc :as jdbc]))

(defn analysis-errors-for [conn project-id]
  (first (jdbc/query conn ["SELECT project_id, dir FROM errored_analyses WHERE project_id = ?" project-id])))

(defn update-error-analysis-destination [conn project-id analysisdest]
  (jdbc/update! conn :errored_analyses {:dir analysisdest} ["project_id = ?" project-id]))
