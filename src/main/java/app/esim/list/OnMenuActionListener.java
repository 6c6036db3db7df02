package app.esim.list;

import app.store.room.SmsMessage2;

// 动作监听
public interface OnMenuActionListener {
    /**
     * Receives the message whose custom selection action was tapped, before its action mode
     * finishes.
     */
    void onAction(SmsMessage2 item);
}
