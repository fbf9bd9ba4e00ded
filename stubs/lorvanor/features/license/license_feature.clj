;; Stand-in for the licence check. No licence key or format exists here, so it always refuses:
;; valid-license returns nil and no paid seats are reported.
(ns lorvanor.features.license.license-feature)

(defn valid-license [_db-spec]
  nil)
