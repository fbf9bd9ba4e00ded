;; Reads and writes the projects table; a project's pending analysis path comes from analysis control.
(ns lorvanor.features.project.project-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn project-list [db-spec]
  (jdbc/query db-spec
              [(str "SELECT p.id, p.analysis_destination AS \"analysis-destination\","
                    " c.analysis_path AS \"pending-analysis-path\""
                    " FROM projects p LEFT JOIN analysis_control c ON c.project_id = p.id")]))

(defn update-analysis-destination [conn id path]
  (jdbc/update! conn :projects {:analysis_destination path} ["id = ?" id]))
