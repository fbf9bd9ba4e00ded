;; Checks that persisted-event-type? accepts keywords, strings and namespaced keywords by their
;; name, and rejects an event type outside its prefixes.
(ns ixravan.features.event-tracking.tracked-events-test
  (:require [clojure.test :refer [deftest is]]
            [ixravan.features.event-tracking.tracked-events :refer [persisted-event-type?]]))

(deftest persisted-event-type-matches-prefixes-by-name
  (is (persisted-event-type? :mcp-call))
  (is (persisted-event-type? "agent-run"))
  (is (persisted-event-type? :tools/mcp-call))
  (is (not (persisted-event-type? :page-view))))
