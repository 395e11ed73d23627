/*
 * Keeps a local SQLite copy of one shop's user records so that lookups can be answered from disk.
 * Every public method queues its work on one daemon thread. Because of that, connection, enabled,
 * bootstrapping, activeGeneration and the journal are only touched from that thread, and most
 * results return to the JavaFX thread through Platform.runLater. initialize must succeed first;
 * until then every other operation does nothing. A full resync runs as beginBootstrap, then
 * addBootstrapPage calls carrying the returned generation, then finishBootstrap, which replays
 * changes made in the meantime, switches the active generation and drops every other generation.
 * Each user is stored as JSON together with identifier rows (pass hash, phone, email, code, pass
 * content) that point at it.
 */
package com.lorrerio.attivitapp_desktop.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.comunications.DateDeserializer;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.Pass;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

public class UserCache {
    public interface Completion { void complete(boolean success); }
    public interface Callback<T> { void complete(T value); }

    /**
     * Written into cache_metadata and logged on every open; the shown code never reads it back or
     * compares it.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String METADATA_SHOP_ID = "shop_id";
    private static final String METADATA_ACTIVE_GENERATION = "active_generation";

    /**
     * Created lazily under the class lock in getInstance, so every caller shares one worker thread
     * and one connection.
     */
    private static UserCache instance;

    /**
     * One worker thread serializes all database access, so no field needs locking; it is a daemon
     * so a pending task does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "user-cache");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Serializes snapshots to JSON and rebuilds CurrentUser from payload_json in find; Date fields
     * go through the registered adapter.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateDeserializer())
            .create();
    /**
     * Lives in a .lorrerio folder under the user's home; deleteDatabase also removes the -wal,
     * -shm and -journal files SQLite keeps beside it.
     */
    private final File databaseFile = new File(new File(System.getProperty("user.home"), ".lorrerio"),
            "users-cache.sqlite");

    /**
     * Null before initialize and again after closeConnection.
     */
    private Connection connection;
    /**
     * Set only after initialize passes the shop check, and cleared by deleteDatabase and close;
     * every public operation tests it first.
     */
    private boolean enabled;
    /**
     * True from beginBootstrap until finishBootstrap, which allows at most one resync at a time.
     */
    private boolean bootstrapping;
    /**
     * Generation used by find and by live upserts and deletes; persisted under active_generation
     * so it survives restarts.
     */
    private long activeGeneration;
    // Changes made while a bootstrap is running, replayed onto the new generation when it finishes
    private final List<Change> bootstrapJournal = new ArrayList<>();

    public static synchronized UserCache getInstance() {
        if (instance == null) {
            instance = new UserCache();
        }
        return instance;
    }

    /**
     * Opens or creates the database, builds the schema and binds the file to the first shop id it
     * sees; completion gets false on any failure or a shop mismatch.
     */
    public void initialize(String shopId, Completion completion) {
        executor.execute(() -> {
            boolean ok = false;
            try {
                // Fails only when the folder is missing and mkdirs cannot create it.
                if (!databaseFile.getParentFile().exists() && !databaseFile.getParentFile().mkdirs()) {
                    throw new SQLException("Cannot create user cache directory");
                }
                connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
                try (Statement statement = connection.createStatement()) {
                    // SQLite enforces foreign keys per connection, so this is what makes ON DELETE
                    // CASCADE remove identifier rows whenever deleteUser or a generation sweep
                    // removes a user.
                    statement.execute("PRAGMA foreign_keys = ON");
                }
                createSchema();
                // A different shop id leaves enabled false, so all later calls on this instance do
                // nothing.
                String existingShop = metadata(METADATA_SHOP_ID);
                if (existingShop == null) {
                    setMetadata(METADATA_SHOP_ID, shopId);
                } else if (!existingShop.equals(shopId)) {
                    Logger.info("UserCache shop mismatch; cached users are disabled until data is reset");
                    closeConnection();
                    notifyCompletion(completion, false);
                    return;
                }
                String generation = metadata(METADATA_ACTIVE_GENERATION);
                // A missing value means a fresh database, which starts at generation 0. A
                // non-numeric value throws NumberFormatException, which the handler below catches
                // and closes the connection.
                activeGeneration = generation == null ? 0 : Long.parseLong(generation);
                if (generation == null) setMetadata(METADATA_ACTIVE_GENERATION, "0");
                enabled = true;
                ok = true;
                Logger.info("UserCache opened, schema=" + SCHEMA_VERSION);
            } catch (Exception exception) {
                Logger.info("UserCache could not be opened: " + exception.getClass().getSimpleName());
                closeConnection();
            }
            notifyCompletion(completion, ok);
        });
    }

    /**
     * Tries pass hash, user id, pass content and phone in that order and stops at the first hit.
     * The callback always runs on the FX thread, with null on a miss, an error or a disabled
     * cache.
     */
    public void find(String passHash, String userId, String passContent, String phone, Callback<CurrentUser> callback) {
        executor.execute(() -> {
            CurrentUser user = null;
            // Pass content is cut the same way snapshot cuts it, so "a/b/ABC" is looked up as
            // "ABC".
            String[][] keys = {{"pass", passHash}, {"id", userId}, {"pass_content", codeFromPassContent(passContent)}, {"phone", phone}};
            if (enabled) {
                try {
                    for (String[] key : keys) {
                        if (key[1] == null || key[1].isEmpty()) continue;
                        user = find(key[0], key[1]);
                        if (user != null) {
                            Logger.info("UserCache lookup hit type=" + key[0]);
                            break;
                        }
                    }
                    if (user == null) Logger.info("UserCache lookup miss");
                } catch (SQLException exception) {
                    Logger.info("UserCache lookup failed: " + exception.getClass().getSimpleName());
                }
            }
            // Copied into a final local because the lambda cannot capture the reassigned user.
            CurrentUser result = user;
            Platform.runLater(() -> callback.complete(result));
        });
    }

    /**
     * The snapshot is built on the caller's thread before queuing, so it captures the user's
     * values at call time.
     */
    public void upsert(CurrentUser user) {
        final Snapshot snapshot = snapshot(user);
        if (snapshot == null) return;
        executor.execute(() -> {
            if (!enabled) return;
            try {
                // Goes to the active generation so find sees it at once; during a resync it is
                // also journaled for replay onto the new generation.
                write(snapshot, activeGeneration);
                if (bootstrapping) bootstrapJournal.add(new Change(snapshot));
            } catch (SQLException exception) {
                Logger.info("UserCache upsert failed: " + exception.getClass().getSimpleName());
            }
        });
    }

    /**
     * Each identifier may be any identifier value, of any type, or a user id; null and empty ones
     * are skipped.
     */
    public void deleteByIdentifiers(String... identifiers) {
        executor.execute(() -> {
            if (!enabled) return;
            try {
                delete(identifiers, activeGeneration);
                // Without the journal entry, a page fetched before this delete could bring the
                // user back into the new generation.
                if (bootstrapping) bootstrapJournal.add(new Change(identifiers));
            } catch (SQLException exception) {
                Logger.info("UserCache delete failed: " + exception.getClass().getSimpleName());
            }
        });
    }

    /**
     * Hands back the next generation, or null if disabled or a resync is already running. For
     * example, with activeGeneration 3 the callback gets 4.
     */
    public void beginBootstrap(Callback<Long> callback) {
        executor.execute(() -> {
            if (!enabled || bootstrapping) {
                notifyCallback(callback, null);
                return;
            }
            bootstrapping = true;
            // Drops entries from an earlier resync so only changes made during this one are
            // replayed.
            bootstrapJournal.clear();
            notifyCallback(callback, activeGeneration + 1);
        });
    }

    /**
     * Snapshots are built on the caller's thread; users that snapshot rejects are left out of the
     * page.
     */
    public void addBootstrapPage(long generation, List<CurrentUser> users, Completion completion) {
        final List<Snapshot> snapshots = new ArrayList<>();
        for (CurrentUser user : users) {
            Snapshot snapshot = snapshot(user);
            if (snapshot != null) snapshots.add(snapshot);
        }
        executor.execute(() -> {
            // If no resync is running, nothing is written and false is reported.
            boolean ok = enabled && bootstrapping;
            try {
                if (ok) {
                    // One transaction per page, so a failure partway leaves none of that page's
                    // rows; rollback turns autocommit back on.
                    connection.setAutoCommit(false);
                    for (Snapshot snapshot : snapshots) write(snapshot, generation);
                    connection.commit();
                    connection.setAutoCommit(true);
                }
            } catch (SQLException exception) {
                rollback();
                ok = false;
            }
            if (completion != null) completion.complete(ok);
        });
    }

    /**
     * With complete true, replays the journal in call order, records the new generation and
     * deletes all other generations in one transaction. Otherwise it moves the rows tagged with
     * the given generation back to the active one. For example, active 3 and resync 4: on success
     * generation-3 rows are removed and activeGeneration becomes 4.
     */
    public void finishBootstrap(long generation, boolean complete, Completion completion) {
        executor.execute(() -> {
            boolean ok = complete && enabled && bootstrapping;
            try {
                if (ok) {
                    connection.setAutoCommit(false);
                    for (Change change : bootstrapJournal) {
                        if (change.snapshot != null) write(change.snapshot, generation);
                        else delete(change.identifiers, generation);
                    }
                    setMetadata(METADATA_ACTIVE_GENERATION, String.valueOf(generation));
                    // Identifier rows of the removed users go with them through the cascade.
                    try (PreparedStatement statement = connection.prepareStatement("DELETE FROM cached_user WHERE sync_generation <> ?")) {
                        statement.setLong(1, generation);
                        statement.executeUpdate();
                    }
                    connection.commit();
                    connection.setAutoCommit(true);
                    // Updated only after commit, so a failed commit leaves reads on the old
                    // generation.
                    activeGeneration = generation;
                } else if (enabled) {
                    // A user has one row, so the pages written moved their users out of the active
                    // generation; hand those rows back to it instead of deleting them
                    try (PreparedStatement statement = connection.prepareStatement("UPDATE cached_user SET sync_generation = ? WHERE sync_generation = ?")) {
                        statement.setLong(1, activeGeneration);
                        statement.setLong(2, generation);
                        statement.executeUpdate();
                    }
                }
            } catch (SQLException exception) {
                rollback();
                ok = false;
            }
            // Reset on every outcome so a new beginBootstrap is accepted.
            bootstrapping = false;
            bootstrapJournal.clear();
            notifyCompletion(completion, ok);
        });
    }

    /**
     * Disables the cache, closes the connection and removes the database and its side files, then
     * shuts the worker down, so later calls on this instance are rejected by the executor.
     */
    public void deleteDatabase(Completion completion) {
        executor.execute(() -> {
            enabled = false;
            closeConnection();
            // The non-short-circuit & attempts every deletion even when an earlier one fails; ok
            // is true only if all succeed.
            boolean ok = deleteFile(databaseFile)
                    & deleteFile(new File(databaseFile.getAbsolutePath() + "-wal"))
                    & deleteFile(new File(databaseFile.getAbsolutePath() + "-shm"))
                    & deleteFile(new File(databaseFile.getAbsolutePath() + "-journal"));
            Logger.info("UserCache data deletion " + (ok ? "completed" : "partially failed"));
            if (completion != null) completion.complete(ok);
            // Shutdown lets this running task finish but accepts no new ones.
            executor.shutdown();
        });
    }

    /**
     * Same shutdown as deleteDatabase but keeps the files, so the instance cannot be reopened.
     */
    public void close() {
        executor.execute(() -> {
            enabled = false;
            closeConnection();
            executor.shutdown();
        });
    }

    /**
     * Each statement uses IF NOT EXISTS, so running this on every open is harmless.
     */
    private void createSchema() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS cache_metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
            // user_id is the primary key, so a user has a single row across generations, and
            // writing it under a new generation replaces its row in the old one.
            statement.execute("CREATE TABLE IF NOT EXISTS cached_user (user_id TEXT PRIMARY KEY, updated_at_epoch_second INTEGER, payload_json TEXT NOT NULL, sync_generation INTEGER NOT NULL, cached_at INTEGER NOT NULL)");
            // The (type, value) key lets each identifier point at exactly one user; the cascade
            // removes identifiers along with their user.
            statement.execute("CREATE TABLE IF NOT EXISTS cached_user_identifier (type TEXT NOT NULL, value TEXT NOT NULL, user_id TEXT NOT NULL, PRIMARY KEY (type, value), FOREIGN KEY(user_id) REFERENCES cached_user(user_id) ON DELETE CASCADE)");
            statement.execute("CREATE INDEX IF NOT EXISTS cached_user_identifier_user_idx ON cached_user_identifier(user_id)");
        }
        setMetadata("schema_version", String.valueOf(SCHEMA_VERSION));
    }

    /**
     * Skips the write only when the same generation holds a strictly newer copy; equal timestamps
     * overwrite. Otherwise it evicts older owners of its identifiers, replaces the row and
     * rebuilds the identifier set.
     */
    private void write(Snapshot snapshot, long generation) throws SQLException {
        Long existing = updatedAt(snapshot.id, generation);
        // Never overwrite a newer cached copy
        if (existing != null && existing > snapshot.updatedAt) return;
        // Owners not newer than the incoming user are deleted outright. A newer owner keeps its
        // row but still loses the identifier to the INSERT OR REPLACE below.
        for (Identifier identifier : snapshot.identifiers) removeOlderOwner(identifier, snapshot.updatedAt);
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO cached_user(user_id, updated_at_epoch_second, payload_json, sync_generation, cached_at) VALUES(?,?,?,?,?)")) {
            statement.setString(1, snapshot.id);
            statement.setLong(2, snapshot.updatedAt);
            statement.setString(3, snapshot.json);
            statement.setLong(4, generation);
            // cached_at is in epoch seconds, like updated_at_epoch_second.
            statement.setLong(5, System.currentTimeMillis() / 1000);
            statement.executeUpdate();
        }
        // Clearing first means identifiers the user no longer has do not linger.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM cached_user_identifier WHERE user_id = ?")) {
            statement.setString(1, snapshot.id);
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO cached_user_identifier(type, value, user_id) VALUES(?,?,?)")) {
            for (Identifier identifier : snapshot.identifiers) {
                statement.setString(1, identifier.type);
                statement.setString(2, identifier.value);
                statement.setString(3, snapshot.id);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    // Drops the user currently holding this identifier if it is not newer than the incoming one
    private void removeOlderOwner(Identifier identifier, long incomingUpdatedAt) throws SQLException {
        // Not limited to a generation, so an owner in any generation can be evicted.
        try (PreparedStatement statement = connection.prepareStatement("SELECT u.user_id, u.updated_at_epoch_second FROM cached_user_identifier i JOIN cached_user u ON u.user_id=i.user_id WHERE i.type=? AND i.value=?")) {
            statement.setString(1, identifier.type);
            statement.setString(2, identifier.value);
            try (ResultSet result = statement.executeQuery()) {
                // At most one row comes back because (type, value) is the key; ties go to the
                // incoming user.
                if (result.next() && result.getLong(2) <= incomingUpdatedAt) deleteUser(result.getString(1));
            }
        }
    }

    /**
     * Only rows in the given generation are removed; the value is matched against identifiers of
     * every type.
     */
    private void delete(String[] identifiers, long generation) throws SQLException {
        for (String identifier : identifiers) {
            if (identifier == null || identifier.isEmpty()) continue;
            try (PreparedStatement statement = connection.prepareStatement("SELECT u.user_id FROM cached_user_identifier i JOIN cached_user u ON u.user_id=i.user_id WHERE i.value=? AND u.sync_generation=?")) {
                statement.setString(1, identifier);
                statement.setLong(2, generation);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) deleteUser(result.getString(1));
                }
            }
            // The identifier may also be the user id itself
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM cached_user WHERE user_id=? AND sync_generation=?")) {
                statement.setString(1, identifier);
                statement.setLong(2, generation);
                statement.executeUpdate();
            }
        }
    }

    /**
     * Both queries are limited to activeGeneration, so rows of an unfinished resync are never
     * returned; only the first match is used.
     */
    private CurrentUser find(String type, String value) throws SQLException {
        String sql = "id".equals(type)
                ? "SELECT payload_json FROM cached_user WHERE user_id=? AND sync_generation=?"
                : "SELECT u.payload_json FROM cached_user_identifier i JOIN cached_user u ON u.user_id=i.user_id WHERE i.type=? AND i.value=? AND u.sync_generation=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            if (!"id".equals(type)) statement.setString(index++, type);
            statement.setString(index++, value);
            statement.setLong(index, activeGeneration);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? gson.fromJson(result.getString(1), CurrentUser.class) : null;
            }
        }
    }

    /**
     * Returns null for a null user or an id that is null, empty, "404" or "error", so such users
     * are never cached.
     */
    private Snapshot snapshot(CurrentUser user) {
        if (user == null || user.getId() == null || user.getId().isEmpty() || "404".equals(user.getId()) || "error".equals(user.getId())) return null;
        JsonObject object = gson.toJsonTree(user).getAsJsonObject();
        // Session-only flags are not cached
        String[] fields = {"from_cache", "from_network", "from_search", "from_numpad", "from_qr_code", "from_scan", "received_from_tablet", "merging", "merged", "just_registered", "just_prized"};
        for (String field : fields) object.remove(field);
        // Equal type and value pairs collapse, so a pass hash from both getPass and the pass
        // object is stored once.
        Set<Identifier> identifiers = new LinkedHashSet<>();
        add(identifiers, "pass", user.getPass());
        add(identifiers, "phone", user.getPhone());
        add(identifiers, "email", user.getEmail());
        add(identifiers, "code", user.getCode());
        Pass passObject = user.getPass_object();
        if (passObject != null) {
            add(identifiers, "pass", passObject.getHash());
            add(identifiers, "pass_content", codeFromPassContent(passObject.getPass_content()));
        }
        Pass[] passes = user.getPasses();
        if (passes != null) {
            for (Pass pass : passes) {
                if (pass == null) continue;
                add(identifiers, "pass", pass.getHash());
                add(identifiers, "pass_content", codeFromPassContent(pass.getPass_content()));
            }
        }
        // Stored in epoch seconds; a missing date becomes 0, so in write any cached copy with a
        // later timestamp wins over it.
        long updatedAt = user.getUpdated_at() == null ? 0 : user.getUpdated_at().getTime() / 1000;
        return new Snapshot(user.getId(), object.toString(), updatedAt, identifiers);
    }

    private void add(Set<Identifier> identifiers, String type, String value) {
        // Null, empty and "unknown" values are never turned into identifiers.
        if (value != null && !value.isEmpty() && !"unknown".equals(value)) identifiers.add(new Identifier(type, value));
    }

    // Returns the part after the last '/', or the whole value if there is none
    private String codeFromPassContent(String value) {
        if (value == null) return null;
        int slash = value.lastIndexOf('/');
        // "a/b/ABC" gives "ABC", and "ABC" stays "ABC". "ABC/" is returned whole because nothing
        // follows its last slash.
        return slash >= 0 && slash + 1 < value.length() ? value.substring(slash + 1) : value;
    }

    /**
     * Null means the user has no row in that generation.
     */
    private Long updatedAt(String id, long generation) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT updated_at_epoch_second FROM cached_user WHERE user_id=? AND sync_generation=?")) {
            statement.setString(1, id);
            statement.setLong(2, generation);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getLong(1) : null;
            }
        }
    }

    /**
     * Not limited to a generation; the cascade clears the user's identifier rows.
     */
    private void deleteUser(String id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM cached_user WHERE user_id=?")) {
            statement.setString(1, id);
            statement.executeUpdate();
        }
    }

    private String metadata(String key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM cache_metadata WHERE key=?")) {
            statement.setString(1, key);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? result.getString(1) : null;
            }
        }
    }

    /**
     * INSERT OR REPLACE makes this an upsert on key.
     */
    private void setMetadata(String key, String value) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO cache_metadata(key,value) VALUES(?,?)")) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        }
    }

    /**
     * Turns autocommit back on so later single statements commit immediately; errors here are
     * swallowed.
     */
    private void rollback() {
        try {
            if (connection != null) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
        } catch (SQLException ignored) {}
    }

    private void closeConnection() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {}
        // Cleared even if close throws, so the next use cannot reach a half-closed connection.
        connection = null;
    }

    private boolean deleteFile(File file) {
        // A file that does not exist counts as deleted.
        return !file.exists() || file.delete();
    }

    private void notifyCompletion(Completion completion, boolean ok) {
        if (completion != null) Platform.runLater(() -> completion.complete(ok));
    }

    private <T> void notifyCallback(Callback<T> callback, T value) {
        if (callback != null) Platform.runLater(() -> callback.complete(value));
    }

    /**
     * Journal entry with exactly one of snapshot or identifiers set; finishBootstrap picks write
     * or delete by testing snapshot.
     */
    private static class Change {
        private final Snapshot snapshot;
        private final String[] identifiers;
        private Change(Snapshot snapshot) { this.snapshot = snapshot; this.identifiers = null; }
        private Change(String... identifiers) { this.snapshot = null; this.identifiers = identifiers; }
    }

    /**
     * Capture of a user taken when upsert or addBootstrapPage is called, ready to be written on
     * the worker thread.
     */
    private static class Snapshot {
        private final String id;
        private final String json;
        private final long updatedAt;
        private final Set<Identifier> identifiers;
        private Snapshot(String id, String json, long updatedAt, Set<Identifier> identifiers) {
            this.id = id; this.json = json; this.updatedAt = updatedAt; this.identifiers = identifiers;
        }
    }

    private static class Identifier {
        private final String type;
        private final String value;
        private Identifier(String type, String value) { this.type = type; this.value = value; }
        /**
         * Equality on type and value together, so the LinkedHashSet in snapshot keeps one entry
         * per pair; add never passes a null value.
         */
        @Override public boolean equals(Object object) {
            if (!(object instanceof Identifier)) return false;
            Identifier that = (Identifier) object;
            return type.equals(that.type) && value.equals(that.value);
        }
        @Override public int hashCode() { return 31 * type.hashCode() + value.hashCode(); }
    }
}
