/*
 * Tells Room how to build, drop, open and check the two tables of sms_database at schema version
 * 1. On a new file Room calls createAllTables, which writes both tables and the identity row. On
 * every open, onOpen hands the connection to AppDatabase_Impl.initialize. onValidateSchema reads
 * each table back from SQLite, compares it with the expected columns, and stops at the first table
 * that differs.
 */
package database;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.cmcc.travelerdialer.room.AppDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Schema version 1 of sms_database: sms_table and call_recents_table, with the columns in the
 * order the insert adapters bind them. An id of 0 is inserted as NULL, so AUTOINCREMENT assigns it.
 * The identity hash is the MD5 of the two CREATE TABLE statements.
 */
public final class AppDatabaseOpenDelegate extends RoomOpenDelegate {
    /**
     * Room compares the hash stored in room_master_table with this value when it opens the file,
     * so it has to change whenever a CREATE TABLE statement below changes.
     */
    private static final String IDENTITY_HASH = "bafa62d69b5f8bd786c7ec424d52b8d3";

    /**
     * The generated database that onOpen passes to AppDatabase_Impl.initialize.
     */
    private final AppDatabase_Impl database;

    public AppDatabaseOpenDelegate(AppDatabase_Impl database) {
        // Schema version 1; the second and third arguments are the identity hash and the legacy
        // hash, which are the same value here.
        super(1, IDENTITY_HASH, IDENTITY_HASH);
        this.database = database;
    }

    @Override
    public void createAllTables(SQLiteConnection connection) {
        // The column order and NOT NULL flags must agree with the smsColumns map in
        // onValidateSchema, or validation of a freshly created file fails.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sms_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contact` TEXT, `isReceived` INTEGER NOT NULL, `content` TEXT, `status` INTEGER NOT NULL, `sendStatus` INTEGER NOT NULL, `type` TEXT, `timestamp` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `call_recents_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone_number` TEXT, `call_direction` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)");
        // room_master_table keeps a single row with id 42; INSERT OR REPLACE overwrites that row
        // instead of adding a second one when the tables are created again.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
    }

    @Override
    public void dropAllTables(SQLiteConnection connection) {
        // Only the two app tables are dropped; the room_master_table row stays until the next
        // createAllTables replaces it.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sms_table`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `call_recents_table`");
    }

    @Override
    public void onCreate(SQLiteConnection connection) {
        // Room runs the builder's callbacks itself after createAllTables.
    }

    @Override
    public void onOpen(SQLiteConnection connection) {
        // Runs on every open, not only after creation.
        AppDatabase_Impl.initialize(database, connection);
    }

    @Override
    public void onPreMigrate(SQLiteConnection connection) {
        // Removes Room's FTS sync triggers before a migration; this schema declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public void onPostMigrate(SQLiteConnection connection) {
        // Version 1 has no migrations, so nothing follows one.
    }

    /**
     * Compares each table as SQLite reports it with the columns the DAOs read and write.
     */
    @Override
    public ValidationResult onValidateSchema(SQLiteConnection connection) {
        Map<String, TableInfo.Column> smsColumns = new HashMap<>();
        // The Column arguments are name, type, notNull, primary-key position (1 for id, 0 for
        // columns outside the key), default value and origin.
        smsColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        smsColumns.put("contact", new TableInfo.Column("contact", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        smsColumns.put("isReceived", new TableInfo.Column("isReceived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        smsColumns.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        smsColumns.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        smsColumns.put("sendStatus", new TableInfo.Column("sendStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        smsColumns.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        smsColumns.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The two empty sets are the expected foreign keys and indices.
        ValidationResult sms = validate(connection, new TableInfo("sms_table", smsColumns, new HashSet<>(), new HashSet<>()), "app.store.room.SmsEntity");
        // A mismatch in sms_table returns at once, so call_recents_table is not checked.
        if (!sms.isValid) {
            return sms;
        }
        Map<String, TableInfo.Column> callColumns = new HashMap<>();
        callColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        callColumns.put("phone_number", new TableInfo.Column("phone_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        callColumns.put("call_direction", new TableInfo.Column("call_direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        callColumns.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        return validate(connection, new TableInfo("call_recents_table", callColumns, new HashSet<>(), new HashSet<>()), "app.store.room.CallRecent");
    }

    /**
     * Reads the live table under expected.name and compares it with expected; the failure message
     * names the table and entity and prints both descriptions.
     */
    private static ValidationResult validate(SQLiteConnection connection, TableInfo expected, String entity) {
        TableInfo existing = TableInfo.read(connection, expected.name);
        if (!expected.equals(existing)) {
            return new ValidationResult(false, expected.name + "(" + entity + ").\n Expected:\n" + expected + "\n Found:\n" + existing);
        }
        return new ValidationResult(true, null);
    }
}
