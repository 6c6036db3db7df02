/*
 * Concrete Room database that supplies the open delegate, an invalidation tracker over sms_table
 * and call_recents_table, and DAO instances created on first use. It declares no auto-migrations
 * and no required type converters.
 */
package com.cmcc.travelerdialer.room;

import app.store.room.CallRecentDao;
import app.store.room.CallRecentDaoImpl;
import app.store.room.SmsDao;
import app.store.room.SmsDaoImpl;

import database.AppDatabaseOpenDelegate;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    public volatile CallRecentDaoImpl callRecentsDao;

    public volatile SmsDaoImpl smsDao;

    @Override
    protected final RoomOpenDelegate createOpenDelegate() {
        return new AppDatabaseOpenDelegate(this);
    }

    @Override
    protected final InvalidationTracker createInvalidationTracker() {
        // Both maps are empty, so the tracker watches the two tables directly, with no
        // shadow-table or view mappings.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "sms_table", "call_recents_table");
    }

    @Override
    public final void clearAllTables() {
        // Deletes the rows of the same two tables that the invalidation tracker observes.
        performClear(false, "sms_table", "call_recents_table");
    }

    @Override
    public final List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> specs) {
        return new ArrayList();
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Each DAO maps to an empty list, so neither needs a type converter supplied when the
        // database is built.
        hashMap.put(CallRecentDao.class, Collections.emptyList());
        hashMap.put(SmsDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public final SmsDao smsDao() {
        SmsDaoImpl smsDaoImpl;
        // Creates one SmsDaoImpl per database: the unlocked read serves the common case, and the
        // check under the lock keeps racing callers from creating two.
        if (this.smsDao != null) {
            return this.smsDao;
        }
        synchronized (this) {
            if (this.smsDao == null) {
                this.smsDao = new SmsDaoImpl(this);
            }
            smsDaoImpl = this.smsDao;
        }
        return smsDaoImpl;
    }

    @Override
    public final CallRecentDao callRecentsDao() {
        CallRecentDaoImpl callRecentDaoImpl;
        // Same lazy, locked creation as smsDao, for the recent-call DAO.
        if (this.callRecentsDao != null) {
            return this.callRecentsDao;
        }
        synchronized (this) {
            if (this.callRecentsDao == null) {
                this.callRecentsDao = new CallRecentDaoImpl(this);
            }
            callRecentDaoImpl = this.callRecentsDao;
        }
        return callRecentDaoImpl;
    }

    public static void initialize(AppDatabase_Impl impl, SQLiteConnection db) {
        // Hands the connection to Room's invalidation-tracker setup for this database.
        impl.internalInitInvalidationTracker(db);
    }
}
