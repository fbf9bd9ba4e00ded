;; Test script for clojure-maven-plugin: runs the test namespaces named in the properties file the
;; plugin passes, prints the assertions passed and failed (errors included) on one closing line and
;; exits with the number of failures and errors.
(require 'clojure.test)

(when-not *compile-files*
  (let [props (doto (java.util.Properties.)
                (.load (java.io.FileInputStream. (str (first *command-line-args*)))))
        namespaces (for [[k v] props :when (.startsWith (str k) "ns.")] (symbol v))
        _ (apply require namespaces)
        {:keys [pass fail error]} (apply clojure.test/run-tests namespaces)]
    (shutdown-agents)
    (println (str "Assertions: " pass " passed, " (+ fail error) " failed"))
    (System/exit (+ fail error))))
