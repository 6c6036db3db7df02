package database;

import android.util.Log;

import androidx.room.RoomDatabase;
import androidx.sqlite.SQLiteConnection;

/**
 * Logs the life of sms_database: its creation, each open, and a destructive migration, which
 * drops every stored message and call record.
 */
public final class DatabaseCallback extends RoomDatabase.Callback {
    private static final String TAG = "AppDatabase:ACME_DEVICE";

    @Override
    public void onCreate(SQLiteConnection connection) {
        Log.d(TAG, "sms_database created");
    }

    @Override
    public void onOpen(SQLiteConnection connection) {
        Log.d(TAG, "sms_database opened");
    }

    @Override
    public void onDestructiveMigration(SQLiteConnection connection) {
        Log.w(TAG, "sms_database rebuilt by destructive migration; stored rows are gone");
    }
}
