;; Stand-in for the Integrant library, which is not served here: init-key, init and the lookup by a
;; parent key that the program's start uses. References between keys and halting are not covered.
(ns integrant.core)

;; Dispatching on the key lets isa? find methods of parent keys, so derive is honoured.
(defmulti init-key (fn [key _value] key))

(defn init
  "Turns a config map into a system map by calling init-key on each entry."
  [config]
  (reduce-kv (fn [system key value] (assoc system key (init-key key value))) {} config))

(defn find-derived-1
  "Returns the [key value] entry of m whose key is k or derives from it, or nil."
  [m k]
  (first (filter #(isa? (key %) k) m)))
