package app.esim.list;

import android.view.View;

import app.store.room.SmsMessage2;

/**
 * Long-press callback for an SMS row, with the row's view.
 */
public interface OnRecordLongClickListener {
    void onRecordLongClick(SmsMessage2 item, View view);
}
