;; Starts the seat-info component on a fresh in-memory H2 database holding two users. It expects
;; the provider to report two total users and nil paid seats.
(ns lorvanor.features.seat-info-test
  (:require [clojure.java.jdbc :as jdbc]
            [clojure.test :refer [deftest is]]
            [integrant.core :as ig]
            [ixravan.features.components.seat-info :as seat-info]
            [lorvanor.features.seat-info]
            [lorvanor.main :as main]))

(deftest seat-info-counts-users-without-a-licence
  (let [db-spec {:connection-uri (str "jdbc:h2:mem:" (gensym "seats") ";DB_CLOSE_DELAY=-1")}]
    (main/create-tables! db-spec)
    (jdbc/insert-multi! db-spec :users [{:username "ada"} {:username "bob"}])
    ;; Same config and derived-key lookup as main, with db-source returning the test database.
    (let [system (ig/init {:lorvanor.features.seat-info/component {:db-source (fn [] db-spec)}})
          [_ provider] (ig/find-derived-1 system :ixravan.features.components.seat-info/seat-info)]
      (is (= {:paid-seats nil :total-users 2} (seat-info/-seat-info provider nil))))))
