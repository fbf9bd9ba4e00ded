;; Stand-in for the timbre logging library, which is not served here: only the calls this project
;; makes, handed on to clojure.tools.logging (whose error already takes an optional leading
;; Throwable).
(ns taoensso.timbre
  (:require [clojure.tools.logging :as logging]))

(defmacro infof [fmt & args] `(logging/infof ~fmt ~@args))

(defmacro warnf [fmt & args] `(logging/warnf ~fmt ~@args))

(defmacro error [& args] `(logging/error ~@args))
