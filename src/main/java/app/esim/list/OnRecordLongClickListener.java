/*
 * Long-press callback receiving an SmsEntity and the view that was pressed.
 */
package app.esim.list;

import android.view.View;

import app.store.room.SmsEntity;

public interface OnRecordLongClickListener {
    void onRecordLongClick(SmsEntity item, View view);
}
