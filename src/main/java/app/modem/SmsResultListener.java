/*
 * Receives the outcome of one SMS send, as SmsSendCallback reports it.
 */
package app.modem;

public interface SmsResultListener {
    void onSuccess();

    void onError(String error);

    void onTimeout();
}
