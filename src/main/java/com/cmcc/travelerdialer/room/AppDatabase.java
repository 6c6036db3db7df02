/*
 * Builds one Room database named sms_database on first use and shares it through a static field;
 * it exposes DAOs for SMS and recent calls.
 */
package com.cmcc.travelerdialer.room;

import app.store.room.CallRecentDao;
import app.store.room.SmsDao;

import database.DatabaseCallback;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import android.content.Context;

public abstract class AppDatabase extends RoomDatabase {
    public static volatile AppDatabase instance;
    public static final DatabaseCallback sqlCallback = new DatabaseCallback();

    public abstract SmsDao smsDao();

    public abstract CallRecentDao callRecentsDao();

    public static AppDatabase getInstance(Context context) {
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second null check stops two threads that both saw null from building two databases.
        if (instance == null) {
            Class<AppDatabase> cls = AppDatabase.class;
            synchronized (cls) {
                if (instance == null) {
                    // fallbackToDestructiveMigration makes a schema version change without a
                    // migration drop and recreate the tables, losing the stored rows.
                    instance = Room.databaseBuilder(context.getApplicationContext(), cls, "sms_database").setJournalMode(RoomDatabase.JournalMode.TRUNCATE).addCallback(sqlCallback).fallbackToDestructiveMigration().build();
                }
            }
        }
        return instance;
    }
}
