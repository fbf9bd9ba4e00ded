;; Supplies seat counts for an on-prem install: an Integrant key builds a provider record holding a
;; database-source function, and each seat-info call reads the license's author count and counts
;; all users.
(ns ^{:doc "On-prem implementation of SeatInfoProvider.
   Returns licensed author count and total users from the system."} lorvanor.features.seat-info
  (:require [ixravan.features.components.seat-info :as seat-info]
            [lorvanor.features.license.license-feature :as license-feature]
            [lorvanor.features.user.user-db :as user-db]
            [integrant.core :as ig]))

(defrecord OnPremSeatInfoProvider [db-source]
  seat-info/SeatInfoProvider
  (-seat-info [_ _user]
    ;; db-source is called on every request; when no valid license exists, some-> makes paid-seats
    ;; nil.
    (let [db-spec (db-source)]
      {:paid-seats (some-> (license-feature/valid-license db-spec) :authors)
       :total-users (count (user-db/all-users db-spec))})))

(defmethod ig/init-key :lorvanor.features.seat-info/component
  [_ {:keys [db-source]}]
  (->OnPremSeatInfoProvider db-source))

;; Deriving lets lookups by the generic seat-info key resolve to this component.
(derive :lorvanor.features.seat-info/component :ixravan.features.components.seat-info/seat-info)
