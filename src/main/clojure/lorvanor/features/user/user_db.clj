;; Reads the users table.
(ns lorvanor.features.user.user-db
  (:require [clojure.java.jdbc :as jdbc]))

(defn all-users [db-spec]
  (jdbc/query db-spec ["SELECT * FROM users"]))
