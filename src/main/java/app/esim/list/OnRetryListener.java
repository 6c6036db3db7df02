/*
 * Receives a sent message whose retry button was tapped in ChatAdapter.
 */
package app.esim.list;

import app.store.room.SmsEntity;

// 重发监听接口
public interface OnRetryListener {
    void onRetry(SmsEntity item);
}
