;; The seat-info component's protocol; editions derive their Integrant keys from ::seat-info.
(ns ixravan.features.components.seat-info)

(defprotocol SeatInfoProvider
  (-seat-info [this user]))
