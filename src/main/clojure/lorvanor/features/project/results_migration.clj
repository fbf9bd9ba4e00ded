;; Moves each project's result folder from a validated source root to a target root, then rewrites
;; that project's stored paths in one JDBC transaction. migrate! validates the roots and keeps the
;; projects whose analysis destination canonicalises under the source root. It calls
;; migrate-project! on each in turn, which checks what exists on disk and picks one strategy. Each
;; strategy does its filesystem step, then the database transaction, then source cleanup;
;; rethrow-with-rollback! undoes the filesystem step if the transaction throws. Projects share no
;; state, but an exception from one project escapes the mapv, so later projects are not attempted
;; in that run.
(ns ^{:doc "Migrates per-project analysis result folders from one root directory
  (the *source root*) to another (the *target root*) at startup, and
  rewrites the database paths that point into those folders.

  The migration is idempotent: rerunning with the same arguments after a
  successful (or partially successful) run leaves the system in the same
  state. Each project's result folder ends up in one of these final
  states, reflected by `:filesystem` in the per-project summary:

    :moved           Source and target are on the same FileStore; the
                     folder was moved atomically and the DB updated.
    :copied          Cross-FileStore transfer; folder was copied to
                     target, DB updated, then source deleted.
    :children-moved  Target already existed; remaining children were
                     transferred into it and the now-empty source removed.
    :already-moved   Target already existed and source was empty/missing;
                     only the DB was updated.

  Filesystem rollback is attempted only for failures that occur *before*
  the database transaction commits. Failures during post-commit cleanup
  (deleting the now-redundant source) are logged and swallowed, since
  the authoritative state already lives in the target + DB.

  Internally the namespace works with `java.nio.file.Path` everywhere;
  conversion to/from string happens only at the I/O boundaries (CLI/env
  inputs and JDBC writes)."}
  lorvanor.features.project.results-migration
  (:require [lorvanor.features.analysis.analysis-db :as analysis-db]
            [lorvanor.features.analysis-failure-diagnostics.errored-analyses :as errored-analyses]
            [lorvanor.features.delta-analysis.delta-db :as delta-db]
            [lorvanor.features.project.project-db :as project-db]
            [lorvanor.features.scheduling.analysis-control-db :as analysis-control-db]
            [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]
            [taoensso.timbre :as log])
  (:import (java.io File)
           (java.nio.file CopyOption FileVisitOption Files LinkOption Path)
           (java.nio.file.attribute FileAttribute)))

;; --- Path helpers ---------------------------------------------------------
;; Internal helpers take and return java.nio.file.Path. Strings/Files only
;; appear at the I/O boundary (CLI args, env vars, DB columns, log lines).

;; Zero-length varargs arrays for the NIO calls below; with no elements there is nothing to change,
;; so one shared instance serves every call.
(def ^:private no-copy-options (make-array CopyOption 0))
(def ^:private no-file-attributes (make-array FileAttribute 0))

(defn- ^Path ->path
  "Coerces a string, File, or Path to a `java.nio.file.Path`."
  [x]
  ;; Order matters only for speed: a Path comes back unchanged, a File is converted directly, and
  ;; anything else (typically a string from the CLI, env or a DB column) goes through io/file
  ;; first.
  (cond
    (instance? Path x) x
    (instance? File x) (.toPath ^File x)
    :else              (.toPath (io/file x))))

(defn- ^String path->str
  "Renders a Path as a string for DB writes and human-readable log lines.
  This is the only Path -> String conversion; concentrate all calls here."
  [p]
  (str p))

(defn- ^Path canonical-path
  "Returns the canonical Path for the given string/File/Path. Preserves
  the existing semantics of working on possibly-missing files (delegates
  to `File.getCanonicalFile`, which does not require the file to exist)."
  [path]
  ;; Goes through File rather than Path.toRealPath because the target folder may not exist yet.
  ;; Canonicalising makes relative paths absolute and collapses "." and ".." and symlinked parts,
  ;; so two spellings of one folder compare equal.
  (.toPath (.getCanonicalFile (.toFile (->path path)))))

(defn- exists? [^Path path]
  ;; No LinkOption is passed, so symlinks are followed and a dangling link counts as missing.
  (Files/exists path (make-array LinkOption 0)))

(defn- directory? [^Path path]
  ;; Follows symlinks like exists?; a regular file at this path gives false.
  (Files/isDirectory path (make-array LinkOption 0)))

;; --- Validation -----------------------------------------------------------

(defn- ensure-directory! [^Path path label]
  ;; All validation failures share :type :invalid-results-migration so callers can tell them apart
  ;; from I/O errors.
  (when-not (directory? path)
    (throw (ex-info (format "%s must be an existing directory: %s" label (path->str path))
                    {:type :invalid-results-migration
                     :path (path->str path)}))))

(defn- ensure-writable-directory! [^Path path label]
  (ensure-directory! path label)
  ;; Checks that the running JVM process has write access; the directory check above runs first, so
  ;; a missing path never reaches this.
  (when-not (Files/isWritable path)
    (throw (ex-info (format "%s must be writable: %s" label (path->str path))
                    {:type :invalid-results-migration
                     :path (path->str path)}))))

(defn- ensure-source-root-present! [source-root]
  ;; str/blank? is true for nil as well as whitespace-only strings, so an omitted option and an
  ;; empty one are rejected alike.
  (when (str/blank? source-root)
    (throw (ex-info "Missing --migrate-results-from source directory."
                    {:type :invalid-results-migration}))))

(defn- ensure-target-root-present! [target-root]
  (when (str/blank? target-root)
    (throw (ex-info "Cannot migrate results without IXRAVAN_ANALYSIS_RESULTS_ROOT."
                    {:type :invalid-results-migration}))))

(defn validate-roots!
  "Validates that `source-root` and `target-root` are both supplied and
  that `target-root` is an existing writable directory distinct from the
  canonicalised `source-root`. Returns a map with the canonicalised
  `:source-root` and `:target-root` as `java.nio.file.Path`s. Throws
  `ex-info` with `:type :invalid-results-migration` otherwise.

  Note: the source root is allowed to not exist on disk. That case is
  handled in `migrate!` and only projects whose folders have already
  been moved will be processed."
  [source-root target-root]
  (ensure-source-root-present! source-root)
  (ensure-target-root-present! target-root)
  ;; Both roots are canonicalised so that, for example, a trailing slash or a "." segment cannot
  ;; make one folder look like two distinct roots at the equality check below.
  (let [source (canonical-path source-root)
        target (canonical-path target-root)]
    ;; Only the target is required to exist; the source root may be absent (see migrate!).
    (ensure-writable-directory! target "Results migration target root")
    (when (= source target)
      (throw (ex-info "Results migration source and target roots must differ."
                      {:type :invalid-results-migration
                       :source-root source
                       :target-root target})))
    {:source-root source
     :target-root target}))

(defn- path-under-root? [root path]
  ;; The blank check runs first so nil or empty DB values count as "not under the root" instead of
  ;; being canonicalised.
  (and (not (str/blank? path))
       ;; Path.startsWith compares whole name elements, so /data/results2 is not under
       ;; /data/results, unlike a string prefix test; a path equal to the root counts as under it.
       (.startsWith (canonical-path path)
                    (canonical-path root))))

(defn replace-root
  "If `path` lies under `source-root`, returns the equivalent path with
  `source-root` swapped for `target-root` (as a string). Returns nil if
  `path` is blank or not under `source-root`. All inputs are
  canonicalised before comparison."
  [source-root target-root path]
  ;; Example: source /old, target /new, path /old/p1/run relativizes to p1/run and resolves to
  ;; /new/p1/run. A path equal to the source root relativizes to an empty path and maps to the
  ;; target root itself.
  (if (path-under-root? source-root path)
    (path->str (.resolve (canonical-path target-root)
                         (.relativize (canonical-path source-root)
                                      (canonical-path path))))
    nil))

;; --- Filesystem helpers ---------------------------------------------------

(defn- fail-on-existing-target! [^Path target]
  ;; Raises a typed error before Files/move or Files/copy run, so nothing is ever merged into or
  ;; written over an existing entry.
  (when (exists? target)
    (throw (ex-info (format "Results migration target already exists: %s" (path->str target))
                    {:type :invalid-results-migration
                     :target (path->str target)}))))

(defn same-file-store?
  "True when `source` and `target-parent` reside on the same
  `java.nio.file.FileStore` (volume/partition). Used to decide whether
  a directory transfer can be done as a cheap rename or needs a
  copy-then-delete. Public so tests can stub it via `with-redefs`."
  [^Path source ^Path target-parent]
  ;; Files/getFileStore requires both paths to exist, which is why same-store-transfer? passes an
  ;; existing ancestor instead of the raw target parent.
  (= (Files/getFileStore source) (Files/getFileStore target-parent)))

(defn- ensure-parent-dirs! [^Path target]
  ;; getParent is nil for a single-element relative path; createDirectories does nothing for
  ;; directories that already exist.
  (when-let [parent (.getParent target)]
    (Files/createDirectories parent no-file-attributes)))

(defn- move-file! [^Path source ^Path target]
  (ensure-parent-dirs! target)
  ;; No REPLACE_EXISTING is given, so Files/move throws if the target appeared in the meantime.
  (Files/move source target no-copy-options))

(defn- copy-file! [^Path source ^Path target]
  (ensure-parent-dirs! target)
  ;; Without REPLACE_EXISTING an existing target file makes the copy throw; COPY_ATTRIBUTES is not
  ;; requested either.
  (Files/copy source target no-copy-options))

(defn- walk-paths
  "Returns a vector of every Path under `root` (inclusive), in
  pre-order, without following symlinks."
  [^Path root]
  ;; Files/walk is lazy and holds directory handles; the stream is fully realised into a vector and
  ;; closed in finally, even if iteration throws. The pre-order (parent before children) lets
  ;; copy-directory! create each directory before its files. Reversing it lets delete-recursively!
  ;; delete children before their parent.
  (let [stream (Files/walk root (make-array FileVisitOption 0))]
    (try
      (vec (iterator-seq (.iterator stream)))
      (finally
        (.close stream)))))

(defn- copy-directory! [^Path source ^Path target]
  (run! (fn [^Path source-path]
          ;; The walk root relativizes to an empty path, so its target-path is the target directory
          ;; itself; every other entry keeps its relative position.
          (let [target-path (.resolve target (.relativize source source-path))]
            (if (directory? source-path)
              ;; Directories are recreated, not copied, so missing parents are created too and
              ;; existing ones are tolerated.
              (Files/createDirectories target-path no-file-attributes)
              (copy-file! source-path target-path))))
        (walk-paths source)))

(defn- delete-recursively! [^Path path]
  ;; A missing path is a no-op, so this can serve as cleanup or rollback without first checking
  ;; what was created.
  (when (exists? path)
    (run! (fn [^Path p]
            (Files/delete p)
            nil)
          ;; Deepest entries come first, so each directory is already empty when Files/delete
          ;; reaches it.
          (reverse (walk-paths path)))))

(defn- nearest-existing-ancestor [^Path path]
  ;; Climbs parent by parent; returns nil once getParent runs out, which only happens when no
  ;; ancestor exists.
  (loop [current path]
    (cond
      (nil? current)      nil
      (exists? current)   current
      :else               (recur (.getParent ^Path current)))))

(defn- same-store-transfer? [^Path source ^Path target]
  ;; The target's parent may not exist yet (it is created later by ensure-parent-dirs!), so the
  ;; FileStore check uses the nearest existing ancestor. If none is found, when-let yields nil and
  ;; callers treat the transfer as cross-store.
  (when-let [target-anchor (nearest-existing-ancestor (.getParent target))]
    (same-file-store? source target-anchor)))

(defn- move-directory! [^Path source ^Path target]
  ;; Used both forward and as the rollback in the same-store strategy, so a rollback also refuses
  ;; to overwrite a recreated source.
  (fail-on-existing-target! target)
  (move-file! source target))

(defn- copy-and-delete! [^Path source ^Path target]
  ;; A child may be a plain file or a directory. The source is deleted only after the copy finished
  ;; without throwing; a failure while deleting it is marked :copied? so transfer-child! keeps the
  ;; complete copy, since part of the source may already be gone.
  (if (directory? source)
    (copy-directory! source target)
    (copy-file! source target))
  (try
    (delete-recursively! source)
    (catch Exception e
      (throw (ex-info (str (ex-message e)) {:copied? true} e)))))

(defn- transfer-child! [same-store? ^Path source ^Path target]
  ;; The existence check sits outside the try on purpose: if it were inside, the catch below would
  ;; delete a target that existed before this call.
  (fail-on-existing-target! target)
  (try
    (if same-store?
      (move-file! source target)
      (copy-and-delete! source target))
    {:source (path->str source)
     :target (path->str target)}
    (catch Exception e
      ;; Removes whatever partial copy this call produced, so a failed child leaves no half-written
      ;; entry in the target. A complete copy whose source was partly deleted is kept.
      (when (and (exists? target) (not (:copied? (ex-data e))))
        (delete-recursively! target))
      (throw e))))

(defn- rollback-transfers!
  "Reverses the transfers recorded by `transfer-children!`, moving each
  `:target` back to its original `:source` in reverse order. Best
  effort: callers wrap this in a try/catch and log rollback errors."
  [transferred]
  ;; Each recorded transfer is replayed in the opposite direction, with the store check made
  ;; against the original source's parent. Entries whose target has already vanished are skipped.
  (run! (fn [{:keys [source target]}]
          (let [source-path (->path source)
                target-path (->path target)]
            (when (exists? target-path)
              (transfer-child! (same-file-store? target-path (.getParent source-path))
                               target-path
                               source-path))))
        ;; Undoing the latest transfers first mirrors the forward order.
        (reverse transferred)))

(defn- list-children
  "Returns a vector of immediate children of `dir` (a Path)."
  [^Path dir]
  ;; Lists only the immediate entries, not recursively; the stream is closed in finally. The
  ;; listing order is not specified by the platform.
  (let [stream (Files/newDirectoryStream dir)]
    (try
      (vec (iterator-seq (.iterator stream)))
      (finally
        (.close stream)))))

(defn- transfer-children!
  "Transfers each immediate child of `source` into `target` (which must
  already exist), choosing a same-store rename or a copy-then-delete
  per child based on the source/target FileStore. Returns a vector of
  `{:source <path-string> :target <path-string>}` maps describing the
  successful transfers, in the order they happened.

  If any child transfer throws, all already-completed transfers are
  rolled back (best effort) and the original exception is rethrown.
  Rollback failures during this pre-DB phase are logged but do not
  mask the original error."
  [^Path source ^Path target]
  ;; The store decision is made once for the whole directory, comparing the source with the
  ;; already-existing target, and applied to every child.
  (let [same-store? (same-file-store? source target)
        transferred (atom [])]
    (try
      (run! (fn [^Path child]
              ;; Each child is recorded right after it succeeds, so on failure the atom holds
              ;; exactly the finished transfers. The failing child removes its partial copy in
              ;; transfer-child! and is never recorded.
              (swap! transferred conj
                     (transfer-child! same-store?
                                      child
                                      ;; The child keeps its own name under the target.
                                      (.resolve target (.getFileName child)))))
            (list-children source))
      @transferred
      (catch Exception e
        (try
          ;; A rollback error is only logged here; the original exception is still rethrown below,
          ;; so the cause the caller sees is the transfer failure.
          (rollback-transfers! @transferred)
          (catch Exception rollback-error
            (log/error rollback-error "Failed to roll back result folder child transfers")))
        (throw e)))))

(defn- delete-empty-directory! [^Path path]
  ;; Files/delete throws on a non-empty directory, so this never removes entries that appeared in
  ;; the source unexpectedly.
  (when (exists? path)
    (Files/delete path)))

(defn- copy-directory-to-new-target! [^Path source ^Path target]
  ;; As in transfer-child!, the check comes before the try so the catch only removes a target this
  ;; call created.
  (fail-on-existing-target! target)
  (try
    (copy-directory! source target)
    (catch Exception e
      (when (exists? target)
        (delete-recursively! target))
      (throw e))))

;; --- Database updates -----------------------------------------------------

(defn- rewrite-path [source-root target-root path]
  ;; Values outside the source root, including nil or ones already pointing at the target, are
  ;; written back unchanged.
  (or (replace-root source-root target-root path)
      path))

(defn- attach-project-summary [summary ctx filesystem]
  (assoc summary
         :project-id (:id (:project ctx))
         :from (:from ctx)
         :to (:to ctx)
         :filesystem filesystem))

(defn- rewrite-analyses! [connection project-id source-root target-root]
  ;; Only rows whose resultdir lies under the source root are updated, and only those are counted.
  ;; replace-root runs twice per row: once to filter, once to rewrite.
  (let [rows (filter (fn [analysis] (replace-root source-root target-root (:resultdir analysis)))
                     (analysis-db/analyses-with-result-paths connection project-id))]
    (run! (fn [{:keys [id resultdir]}]
            (analysis-db/update-analysis-result-path! connection id
                                                      (rewrite-path source-root target-root resultdir)))
          rows)
    (count rows)))

(defn- rewrite-delta-analyses! [connection project-id source-root target-root]
  ;; Same filter-then-rewrite pattern as rewrite-analyses!, applied to the :resultpath column.
  (let [rows (filter (fn [delta-analysis]
                       (replace-root source-root target-root (:resultpath delta-analysis)))
                     (delta-db/delta-analyses-with-result-paths connection project-id))]
    (run! (fn [{:keys [id resultpath]}]
            (delta-db/update-delta-result-path! connection id
                                                (rewrite-path source-root target-root resultpath)))
          rows)
    (count rows)))

(defn- rewrite-project-status! [connection {:keys [id pending-analysis-path]} source-root target-root]
  ;; Returns 1 when the pending path was under the source root and was rewritten, otherwise nil;
  ;; update-project-paths! turns nil into 0.
  (when-let [analysis-path (replace-root source-root target-root pending-analysis-path)]
    (analysis-control-db/update-analysis-path connection id analysis-path)
    1))

(defn- rewrite-project-error! [connection project-id source-root target-root]
  ;; Nested when-lets: no error record, or a :dir outside the source root, yields nil and no write.
  (when-let [{:keys [dir]} (errored-analyses/analysis-errors-for connection project-id)]
    (when-let [analysisdest (replace-root source-root target-root dir)]
      (errored-analyses/update-error-analysis-destination connection project-id analysisdest)
      1)))

(defn- update-project-paths!
  "Within an open JDBC connection, rewrites every persisted reference to
  the project's old result folder (project row, analyses, delta
  analyses, errored analyses, scheduling analysis-control entries) so
  it points under `target-root` instead of `source-root`. Returns a
  map of per-table row counts, used as the `:database` portion of the
  project summary."
  [connection ctx]
  ;; The project's own destination is written unconditionally (rewrite-path falls back to the old
  ;; value), while the other tables are written only for matching rows. All writes use the same
  ;; connection, so they share the transaction opened by update-project-db-paths.
  (let [{:keys [source-root target-root project]} ctx
        {:keys [id analysis-destination]} project
        new-analysis-destination (rewrite-path source-root target-root analysis-destination)
        _                        (project-db/update-analysis-destination connection id new-analysis-destination)
        analyses-count           (rewrite-analyses!       connection id source-root target-root)
        delta-count              (rewrite-delta-analyses! connection id source-root target-root)
        errored-count            (rewrite-project-error!  connection id source-root target-root)
        status-count             (rewrite-project-status! connection project source-root target-root)]
    {:analyses                  analyses-count
     :delta-analyses            delta-count
     :errored-analyses          (or errored-count 0)
     :analysis-statuses         (or status-count 0)}))

(defn- update-project-db-paths [ctx]
  ;; db-transaction* passes the transactional connection to the function. Any exception rolls back
  ;; every table update for this project together and propagates to the strategy's catch.
  (jdbc/db-transaction* (:db-spec ctx) #(update-project-paths! % ctx)))

;; --- Commit / rollback choreography ---------------------------------------
;; Each strategy below performs filesystem changes followed by a single DB
;; transaction. If the DB update throws, we roll back the filesystem change
;; so the source remains intact and the next startup retries cleanly. Errors
;; during the rollback itself cannot be recovered automatically and must be
;; resolved manually; filesystem cleanup failures *after* a successful DB
;; update are logged and swallowed because the target+DB is the source of
;; truth at that point.

(defn- update-db-after-transfer! [ctx filesystem]
  ;; Merges the per-table counts with project id, from/to paths and the filesystem outcome keyword.
  (attach-project-summary (update-project-db-paths ctx) ctx filesystem))

(defn- rethrow-with-rollback!
  "Runs `rollback-fn` (a no-arg fn that undoes a filesystem change) in
  response to `original-error`. If rollback succeeds, rethrows
  `original-error` as-is. If rollback also throws, logs the rollback
  error with `rollback-log-message` and rethrows a wrapped `ex-info`
  that preserves the original `ex-data`, marks `:rollback-failed?
  true`, and attaches the `:rollback-error` for callers/tests to
  inspect."
  [original-error rollback-fn rollback-log-message]
  ;; The try yields nil when rollback succeeds and the caught rollback exception otherwise; that
  ;; value selects the branch below.
  (let [rollback-result (try
                          (rollback-fn)
                          nil
                          (catch Exception rollback-error
                            (log/error rollback-error rollback-log-message)
                            rollback-error))]
    (if rollback-result
      ;; Example message: "insert failed (rollback also failed: disk full)". The original exception
      ;; is kept as the cause, and its ex-data gains the rollback flags.
      (throw (ex-info (str (ex-message original-error)
                           " (rollback also failed: "
                           (ex-message rollback-result)
                           ")")
                      (assoc (or (ex-data original-error) {})
                             :rollback-failed? true
                             :rollback-error rollback-result)
                      original-error))
      (throw original-error))))

;; --- Per-project folder-state strategies -----------------------------------
;; Each migrate-* handles one combination of "does target exist?" and "is the
;; source empty?" plus (for the new-target path) "are source and target on
;; the same FileStore?". The dispatchers in `migrate-project!` pick the
;; right one based on filesystem inspection.

(defn- migrate-new-target-same-store!
  "Same-FileStore case where the target does not yet exist: renames the
  source folder to the target, then updates the database. If the DB
  update fails, renames the folder back so source and DB stay
  consistent."
  [{:keys [from-path to-path] :as ctx}]
  ;; The rename happens before the try, so if it throws, the database has not been touched and
  ;; there is nothing to undo.
  (move-directory! from-path to-path)
  (try
    (update-db-after-transfer! ctx :moved)
    (catch Exception e
      ;; The rollback renames the folder back to its source location, so on the next run the source
      ;; still exists and the target does not.
      (rethrow-with-rollback! e
                              #(move-directory! to-path from-path)
                              "Failed to roll back result folder migration after database update failure"))))

(defn- migrate-new-target-cross-store!
  "Cross-FileStore case where the target does not yet exist: copies the
  source folder to the target, updates the database, then deletes the
  source. If the DB update fails, the freshly copied target is removed
  so the next run sees the original source untouched. Failures while
  deleting the source after a successful DB update are logged and
  swallowed (manual cleanup required)."
  [{:keys [from from-path to-path] :as ctx}]
  ;; A copy failure removes its own partial target and throws before any DB work, leaving the
  ;; source untouched.
  (copy-directory-to-new-target! from-path to-path)
  (let [summary
        (try
          ;; On DB failure the copied target is deleted, so the next run sees only the original
          ;; source.
          (update-db-after-transfer! ctx :copied)
          (catch Exception e
            (rethrow-with-rollback! e
                                    #(delete-recursively! to-path)
                                    "Failed to remove copied result folder after database update failure")))]
    (try
      ;; The source is deleted only after the transaction committed. If this fails, the error is
      ;; logged and the :copied summary is still returned, because target and DB already agree.
      (delete-recursively! from-path)
      (catch Exception e
        (log/error e "Failed to delete source result folder after successful migration; manual cleanup required:" from)))
    summary))

(defn- migrate-new-target!
  "Dispatches a fresh (target-doesn't-exist) project migration to the
  same-store rename path or the cross-store copy-and-delete path."
  [{:keys [from-path to-path] :as ctx}]
  ;; same-store-transfer? yields nil when no ancestor of the target exists; that also takes the
  ;; copy path.
  (if (same-store-transfer? from-path to-path)
    (migrate-new-target-same-store! ctx)
    (migrate-new-target-cross-store! ctx)))

(defn- migrate-partial-into-existing-target!
  "Resumes a partially completed migration: the target already exists
  but the source still has children (e.g. an earlier run was
  interrupted). Transfers each remaining child individually, updates
  the database, then removes the now-empty source directory. DB
  failures roll back the per-child transfers; source-deletion failures
  after a successful DB update are logged and swallowed."
  [{:keys [from from-path to-path] :as ctx}]
  (let [transferred
        ;; transfer-children! rolls back its own partial work and rethrows, so a failure here
        ;; happens before any DB write.
        (transfer-children! from-path to-path)
        summary
        (try
          (update-db-after-transfer! ctx :children-moved)
          (catch Exception e
            (rethrow-with-rollback! e
                                    #(rollback-transfers! transferred)
                                    "Failed to roll back result folder child transfers after database update failure")))]
    (try
      ;; Fails (and is only logged) if the source still holds entries, since
      ;; delete-empty-directory! never deletes contents.
      (delete-empty-directory! from-path)
      (catch Exception e
        (log/error e "Failed to delete emptied source result folder after successful migration; manual cleanup required:" from)))
    summary))

(defn- finalize-already-moved!
  "Idempotent fast path: target exists and source is empty or missing.
  Updates the database to point at the target and, if an empty source
  directory still lingers, removes it (logging on failure)."
  [{:keys [from from-path] :as ctx}]
  ;; The database is updated even though nothing moves. Rows already pointing at the target are
  ;; outside the source root and stay unchanged, so repeating this is harmless.
  (let [summary (update-db-after-transfer! ctx :already-moved)]
    ;; directory? is false when the source is missing or is a plain file, so only a lingering
    ;; directory is removed.
    (when (directory? from-path)
      (try
        (delete-empty-directory! from-path)
        (catch Exception e
          (log/error e "Failed to delete empty source result folder after successful migration; manual cleanup required:" from))))
    summary))

(defn- source-has-children? [^Path from-path]
  ;; seq turns an empty listing into nil, so an existing but empty source counts as having no
  ;; children.
  (and (directory? from-path)
       (seq (list-children from-path))))

(defn- migrate-existing-target!
  "Dispatches a project migration whose target directory already
  exists, choosing between resuming a partial transfer and the
  already-moved fast path."
  [{:keys [from-path] :as ctx}]
  ;; Leftover children mean an earlier transfer stopped part way; otherwise only the DB and a
  ;; possible empty source folder remain to handle.
  (if (source-has-children? from-path)
    (migrate-partial-into-existing-target! ctx)
    (finalize-already-moved! ctx)))

(defn- migrate-project!
  "Migrates a single project's result folder. Builds the per-project
  `ctx` (db spec, project, source/target roots, and the project's
  source `:from` and rewritten target `:to` analysis destinations),
  then dispatches based on which side(s) currently exist on disk:

    target exists -> migrate-existing-target! (already-moved or partial)
    source exists -> migrate-new-target! (same-store rename or copy)
    neither       -> throws :invalid-results-migration

  Returns the per-project summary map."
  [db-spec source-root target-root {:keys [id analysis-destination] :as project}]
  ;; migrate! passes only projects under the source root, so the rewrite normally maps the
  ;; destination into the target root, e.g. /old/p7 to /new/p7.
  (let [target-analysis-destination (rewrite-path source-root target-root analysis-destination)
        from-path (->path analysis-destination)
        to-path   (->path target-analysis-destination)
        ctx       {:db-spec db-spec
                   :project project
                   :source-root source-root
                   :target-root target-root
                   :from analysis-destination
                   :to target-analysis-destination
                   :from-path from-path
                   :to-path to-path}]
    (log/infof "Migrating result folder for project %s from %s to %s"
               id analysis-destination target-analysis-destination)
    (cond
      ;; The target is checked first so a rerun after a full or partial move takes the
      ;; existing-target branch even if the source folder still exists.
      (directory? to-path)   (migrate-existing-target!   ctx)
      (directory? from-path) (migrate-new-target!        ctx)
      :else
      (throw (ex-info (format "Project %s result folder is missing at both source and target: source=%s target=%s"
                              id analysis-destination target-analysis-destination)
                      {:type :invalid-results-migration
                       :project-id id
                       :source analysis-destination
                       :target target-analysis-destination})))))

(defn migrate!
  "Entry point. Validates the supplied `:source-root` and `:target-root`,
  then iterates every project whose `:analysis-destination` lies under
  the source root and migrates its result folder + DB references via
  `migrate-project!`. Returns a summary

      {:projects <count> :details [<per-project-summary> ...]}

  and logs it. Safe to rerun: projects already fully migrated take the
  `:already-moved` fast path. If `source-root` does not exist on disk a
  warning is logged and only already-moved projects can be processed
  (others under that source will throw `:invalid-results-migration`)."
  [db-spec {:keys [source-root target-root]}]
  ;; validate-roots! returns canonical Paths, which shadow the raw string arguments for the rest of
  ;; the function.
  (let [{source-root :source-root
         target-root :target-root} (validate-roots! source-root target-root)
        _               (when-not (exists? source-root)
                          (log/warnf "Results migration source root %s does not exist on disk; only projects with already-moved folders will be updated."
                                     (path->str source-root)))
        project-summaries (->> (project-db/project-list db-spec)
                               (filter (fn [{:keys [analysis-destination]}]
                                         ;; Each project's destination is canonicalised and
                                         ;; compared with the canonical source root, so spelling
                                         ;; differences in stored paths do not exclude a project.
                                         (path-under-root? source-root analysis-destination)))
                               ;; mapv is eager, so every migration has run before the summary is
                               ;; built; an exception from any project propagates and leaves later
                               ;; projects unmigrated.
                               (mapv #(migrate-project! db-spec source-root target-root %)))
        summary           {:projects (count project-summaries)
                           :details project-summaries}]
    ;; pr-str logs the summary in readable EDN form, including the per-project detail maps.
    (log/infof "Results migration finished: %s" (pr-str summary))
    summary))
