/*
 * Turns user actions on the STK screen into replies to the activity's session. respond sends one
 * reply chosen by the command action and then finishes the activity. handleInput validates text
 * through the session. It sends the text if valid, or shows the error and re-enables the dialog.
 * Both do nothing to the session when it is null.
 */
package app.simcard.ui;

import app.stk.ui.StkActionHandler;

import app.telephony.MessageDialogs;

import com.cmcc.travelerdialer.simcard.StkInputActivity;

/**
* STK用户响应处理器
* 处理各种STK命令的用户响应（确认、取消、输入）
*/
public final class StkResponseCallback implements StkActionHandler {
    public final String action;
    public final StkInputActivity activity;

    public StkResponseCallback(StkInputActivity activity, String action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void respond(boolean confirmed) {
        // waitingForResult makes respond act once: the flag is set before any reply is sent, so a
        // second tap returns here.
        if (activity.waitingForResult) {
            return;
        } else {
            activity.waitingForResult = true;

            if (activity.session != null) {
                // Short-message and display-text commands have their own completion calls and
                // ignore confirmed; every other action sends 1 for confirm and 0 for cancel.
                if ("send_short_message".equals(action)) {
                    activity.session.completeSendShortMessage();
                } else if ("display_text".equals(action)) {
                    activity.session.completeDisplayText();
                } else {
                    // 其他命令发送用户响应
                    activity.session.sendUserResponse((byte)(confirmed ? 1 : 0));
                }
            }
            // Finishes even when there is no session, so the screen closes without a reply.
            activity.finish();
        }
    }

    @Override
    public final void handleInput(String text) {
        if (activity.session != null) {
            // validateInput returns null for acceptable text and an error message otherwise.
            String errorMsg = activity.session.validateInput(text);
            if (errorMsg != null) {
                // 显示错误，不发送响应
                activity.runOnUiThread(() -> {
                    if (activity.stkDialog != null) {
                        // Re-enables the dialog so the user can correct the input and submit
                        // again.
                        activity.stkDialog.setProcessing(false);
                    }
                    MessageDialogs.postDialog(activity, errorMsg);
                });
            } else {
                // 输入有效，发送响应
                activity.session.sendInput(text);
            }
        }
    }
}
