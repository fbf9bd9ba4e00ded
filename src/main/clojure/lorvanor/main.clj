;; The program's start: opens the database, creates its tables when missing, runs the results-folder
;; migration when --migrate-results-from is given, then starts the system and logs the seat info.
(ns lorvanor.main
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [integrant.core :as ig]
            [ixravan.features.components.seat-info :as seat-info]
            [lorvanor.features.project.results-migration :as results-migration]
            [lorvanor.features.seat-info]
            [taoensso.timbre :as log])
  (:gen-class))

;; Uses the JDBC URL in IXRAVAN_JDBC_URL when set, otherwise an H2 file database named lorvanor in
;; the working directory.
(defn db-spec []
  {:connection-uri (or (System/getenv "IXRAVAN_JDBC_URL") "jdbc:h2:./lorvanor")})

(defn create-tables! [db-spec]
  ;; Splits the schema resource on every semicolon and drops blank pieces, such as the text after
  ;; the last one, so no statement may contain a semicolon of its own.
  (jdbc/db-do-commands db-spec (remove str/blank? (str/split (slurp (io/resource "lorvanor/schema.sql")) #";"))))

(defn -main [& args]
  (let [db-spec (db-spec)]
    (create-tables! db-spec)
    ;; The source root is the argument right after the flag, and nil when the flag comes last; the
    ;; target root comes from IXRAVAN_ANALYSIS_RESULTS_ROOT.
    (when (some #{"--migrate-results-from"} args)
      (try
        (results-migration/migrate! db-spec
                                    {:source-root (second (drop-while #(not= "--migrate-results-from" %) args))
                                     :target-root (System/getenv "IXRAVAN_ANALYSIS_RESULTS_ROOT")})
        ;; Any failure prints its message to stderr and exits with status 1 before the system
        ;; starts.
        (catch Exception e
          (binding [*out* *err*] (println (ex-message e)))
          (System/exit 1))))
    (let [system (ig/init {:lorvanor.features.seat-info/component {:db-source (fn [] db-spec)}})
          [_ provider] (ig/find-derived-1 system :ixravan.features.components.seat-info/seat-info)]
      (log/infof "Seat info: %s" (pr-str (seat-info/-seat-info provider nil))))))
