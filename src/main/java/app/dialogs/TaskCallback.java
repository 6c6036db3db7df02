/*
 * Records the outcome of one sent SMS, identified by requestId. Each result writes a status to the
 * DAO on a new background thread, then posts the same status to the owner's adapter through the
 * main handler, so the list changes on the UI thread.
 */
package app.dialogs;

import app.modem.SmsResultListener;
import app.store.room.SmsDao;

public final class TaskCallback implements SmsResultListener {

    public final SmsDao smsDao;

    public final long requestId;

    public final SmsNewBottomSheetDialog owner;

    public TaskCallback(SmsNewBottomSheetDialog owner, SmsDao smsDao, long requestId) {
        this.smsDao = smsDao;
        this.requestId = requestId;
        this.owner = owner;
    }

    /**
     * Success writes status 1, while onError and onTimeout below write 2 and 3; the error text is
     * not stored.
     */
    @Override
    public void onSuccess() {
        new Thread(() -> {
            smsDao.updateSendStatus(requestId, 0, 1);
            owner.mainHandler.post(() -> owner.messageAdapter.updateStatus(requestId, 1));
        }).start();
    }

    @Override
    public void onError(String msg) {
        new Thread(() -> {
            smsDao.updateSendStatus(requestId, 0, 2);
            owner.mainHandler.post(() -> owner.messageAdapter.updateStatus(requestId, 2));
        }).start();
    }

    @Override
    public void onTimeout() {
        new Thread(() -> {
            smsDao.updateSendStatus(requestId, 0, 3);
            owner.mainHandler.post(() -> owner.messageAdapter.updateStatus(requestId, 3));
        }).start();
    }
}
