package com.cmcc.travelerdialer.room;

import app.store.room.CallRecentDao;
import app.store.room.SmsDao;

import database.DatabaseCallback;

import J1.n_2;
import J1.r_2;

import android.content.Context;

public abstract class AppDatabase extends r_2 {
    public static AppDatabase instance;
    public static final DatabaseCallback sqlCallback = new DatabaseCallback();

    public abstract SmsDao smsDao();

    public abstract CallRecentDao callRecentsDao();

    /**
     * Lazy double-checked creation under the class lock. After the first build, calls skip the
     * lock entirely.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            Class<AppDatabase> cls = AppDatabase.class;
            synchronized (cls) {
                if (instance == null) {
                    // Built from the application context, so the shared instance never keeps a
                    // caller's Activity or Service alive.
                    instance = (AppDatabase) n_2.a(context.getApplicationContext(), cls, "sms_database").d(r_2.d_2.TRUNCATE).a(sqlCallback).c().b();
                }
            }
        }
        return instance;
    }
}
