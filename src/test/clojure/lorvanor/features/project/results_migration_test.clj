;; Drives results-migration/migrate! against a fresh in-memory H2 database and a temporary
;; directory that setup builds for each case. Each folder state it covers (renamed, copied across
;; stores, finished after an interruption, already at the target) is checked three ways: the
;; returned summary, the files under the target, and every stored path before and after. The
;; remaining tests check rejected roots, a folder missing at both roots, and failures in the
;; database step and in deleting the source.
(ns lorvanor.features.project.results-migration-test
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [clojure.test :refer [deftest is testing]]
            [clojure.walk :as walk]
            [lorvanor.features.analysis.analysis-db :as analysis-db]
            [lorvanor.features.project.results-migration :as migration]
            [lorvanor.main :as main])
  (:import (clojure.lang ExceptionInfo)
           (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)))

(defn- setup
  "A database holding project 1 under source/p1, with a path in every table, and project 2 outside
  the source root; the target root exists, the source root does not yet."
  []
  ;; Stored paths are built from the canonical root. Each gensym'd mem database outlives its
  ;; separate connections because of DB_CLOSE_DELAY=-1.
  (let [root (.getCanonicalFile (.toFile (Files/createTempDirectory "migration" (make-array FileAttribute 0))))
        db-spec {:connection-uri (str "jdbc:h2:mem:" (gensym "migration") ";DB_CLOSE_DELAY=-1")}
        p1 (str (io/file root "source" "p1"))
        p2 (str (io/file root "other" "p2"))]
    (main/create-tables! db-spec)
    ;; Project 2 lives under root/other, outside the source root, so its rows must stay unchanged.
    (jdbc/insert-multi! db-spec :projects [{:id 1 :analysis_destination p1} {:id 2 :analysis_destination p2}])
    (jdbc/insert-multi! db-spec :analyses [{:project_id 1 :resultdir (str p1 "/a1")}
                                           {:project_id 2 :resultdir (str p2 "/a2")}])
    (jdbc/insert! db-spec :delta_analyses {:project_id 1 :resultpath (str p1 "/d1")})
    (jdbc/insert! db-spec :errored_analyses {:project_id 1 :dir (str p1 "/err")})
    (jdbc/insert! db-spec :analysis_control {:project_id 1 :analysis_path (str p1 "/pending")})
    {:db-spec db-spec
     :source (io/file root "source")
     :target (doto (io/file root "target") .mkdirs)}))

(defn- touch [& parts]
  (let [file (apply io/file parts)]
    (.mkdirs (.getParentFile file))
    (spit file "result")))

;; Maps each of the five path tables to its column's values sorted by that column, for example
;; {:analyses [".../other/p2/a2" ".../source/p1/a1"]}, so two snapshots compare regardless of row
;; order.
(defn- stored-paths [db-spec]
  (into {} (for [[table column] [[:projects :analysis_destination] [:analyses :resultdir]
                                 [:delta_analyses :resultpath] [:errored_analyses :dir]
                                 [:analysis_control :analysis_path]]]
             [table (mapv column (jdbc/query db-spec [(format "SELECT %s FROM %s ORDER BY 1"
                                                              (name column) (name table))]))])))

;; Gives regular files as paths relative to dir, like "a1/out.txt"; a directory that does not exist
;; yields an empty set.
(defn- files-under [dir]
  (set (for [^java.io.File file (file-seq dir) :when (.isFile file)]
         (str (.relativize (.toPath dir) (.toPath file))))))

(defn- run-migration [{:keys [db-spec source target]}]
  (migration/migrate! db-spec {:source-root (str source) :target-root (str target)}))

(defn- migrates-project-1 [{:keys [db-spec source target] :as env} filesystem files]
  (let [before (stored-paths db-spec)
        summary (run-migration env)]
    (is (= [{:project-id 1 :filesystem filesystem :analyses 1 :delta-analyses 1
             :errored-analyses 1 :analysis-statuses 1}]
           ;; :from and :to hold temp-directory paths, so they are dropped before comparing.
           (map #(dissoc % :from :to) (:details summary))))
    (is (= files (files-under (io/file target "p1"))))
    (is (not (.exists (io/file source "p1"))))
    ;; Only project 1's paths move; project 2's rows stay as they were.
    (is (= (walk/postwalk #(if (string? %) (str/replace % (str source) (str target)) %) before)
           (stored-paths db-spec)))))

(deftest migrates-each-folder-state
  (testing "a new target on the same store is renamed"
    (let [env (setup)]
      (touch (:source env) "p1" "a1" "out.txt")
      (migrates-project-1 env :moved #{"a1/out.txt"})))
  (testing "a new target on another store is copied and the source deleted"
    (let [env (setup)]
      (touch (:source env) "p1" "a1" "out.txt")
      ;; Both roots share one temp directory, so faking another store is what reaches the
      ;; copy-and-delete branch.
      (with-redefs [migration/same-file-store? (constantly false)]
        (migrates-project-1 env :copied #{"a1/out.txt"}))))
  (testing "an interrupted run's remaining children are moved into the target"
    (let [env (setup)]
      ;; A target p1 that already holds a0 while a1 is still at the source stands for an
      ;; interrupted run.
      (touch (:target env) "p1" "a0" "out.txt")
      (touch (:source env) "p1" "a1" "out.txt")
      (migrates-project-1 env :children-moved #{"a0/out.txt" "a1/out.txt"})))
  (testing "a folder already at the target only has its rows rewritten"
    (let [env (setup)]
      ;; Here the source root is never created, so only the rows still point at the old location.
      (touch (:target env) "p1" "a1" "out.txt")
      (migrates-project-1 env :already-moved #{"a1/out.txt"}))))

(deftest rejects-invalid-roots
  (let [{:keys [db-spec source target]} (setup)
        not-a-directory (doto (io/file target "file") (spit "x"))]
    ;; Covers a missing source, a missing target, a target that is a regular file and identical
    ;; roots. A call that returns yields nil and fails, and the pair labels the assertion.
    (doseq [[source-root target-root] [[nil target] [source nil] [source not-a-directory] [target target]]]
      (is (= :invalid-results-migration
             (try (migration/migrate! db-spec {:source-root (some-> source-root str)
                                               :target-root (some-> target-root str)})
                  nil
                  (catch ExceptionInfo e (:type (ex-data e)))))
          [source-root target-root]))))

(deftest project-missing-at-both-roots-fails
  (let [env (setup)]
    ;; The source root now exists but neither root holds p1.
    (.mkdirs (:source env))
    (is (thrown-with-msg? ExceptionInfo #"Project 1 result folder is missing at both source and target"
                          (run-migration env)))))

(deftest database-failure-moves-the-folder-back
  (let [{:keys [db-spec source target] :as env} (setup)]
    (touch source "p1" "a1" "out.txt")
    (let [before (stored-paths db-spec)]
      ;; Failing the analyses update makes the database step throw; the folder must then be back at
      ;; the source and every row unchanged.
      (with-redefs [analysis-db/update-analysis-result-path! (fn [& _] (throw (ex-info "database down" {})))]
        (is (thrown-with-msg? ExceptionInfo #"database down" (run-migration env))))
      (is (= #{"a1/out.txt"} (files-under (io/file source "p1"))))
      (is (not (.exists (io/file target "p1"))))
      (is (= before (stored-paths db-spec))))))

(deftest failed-source-delete-keeps-the-copied-child
  (let [{:keys [source target] :as env} (setup)
        delete @#'migration/delete-recursively!]
    (touch target "p1" "a0" "out.txt")
    (touch source "p1" "a1" "x.txt")
    (touch source "p1" "a1" "y.txt")
    ;; Deleting the source child removes one file, then fails as a permission error would.
    (with-redefs [migration/same-file-store? (constantly false)
                  migration/delete-recursively! (fn [path]
                                                  ;; Only deletes under the source fail, and only after
                                                  ;; removing x.txt, which leaves y.txt behind as a
                                                  ;; partial delete.
                                                  (if (str/starts-with? (str path) (str source))
                                                    (do (io/delete-file (io/file (str path) "x.txt"))
                                                        (throw (java.io.IOException. "permission denied")))
                                                    (delete path)))]
      (is (thrown-with-msg? Exception #"permission denied" (run-migration env))))
    ;; Together, the source and target a1 folders must still hold both files, so no file is lost.
    (is (= #{"x.txt" "y.txt"} (into (files-under (io/file source "p1" "a1"))
                                    (files-under (io/file target "p1" "a1")))))))
