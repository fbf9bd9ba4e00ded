;; Decides whether an event type is persisted by matching its name against fixed prefixes.
(ns ixravan.features.event-tracking.tracked-events
  (:require [clojure.string :as str]))

(def ^:private tracked-prefixes ["mcp-" "agent-"])

(defn persisted-event-type?
  [event-type]
  ;; name drops any keyword namespace, so :x/mcp-call matches.
  (let [event-name (name event-type)]
    (boolean (some #(str/starts-with? event-name %) tracked-prefixes))))
