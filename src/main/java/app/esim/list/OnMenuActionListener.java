/*
 * Receives the message whose selection menu had the custom action chosen.
 */
package app.esim.list;

import app.store.room.SmsEntity;

// 动作监听
public interface OnMenuActionListener {
    void onAction(SmsEntity item);
}
