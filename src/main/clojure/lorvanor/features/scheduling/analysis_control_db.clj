;; Writes the analysis path that scheduling holds for a project's pending analysis.
(ns lorvanor.features.scheduling.analysis-control-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn update-analysis-path [conn project-id path]
  (jdbc/update! conn :analysis_control {:analysis_path path} ["project_id = ?" project-id]))
