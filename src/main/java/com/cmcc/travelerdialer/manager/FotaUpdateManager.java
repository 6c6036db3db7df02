/*
 * Reads a firmware or app image from a file into memory and hands it to a background thread that
 * sends it to the modem through the USB service, reporting progress, success and failure on the
 * main thread. update sends the image as an AT+UPDATE command with a hex payload through the AT
 * command queue, while updateApp first validates type and length and then goes through the
 * service's OTA routine. The busy flag rejects further requests until notifySuccess or
 * notifyFailure clears it, and fileData is shared between the request methods and the task
 * threads. Failures also show a dialog on the activity most recently started or resumed, tracked
 * through lifecycle callbacks that are registered at most once.
 */
package com.cmcc.travelerdialer.manager;

import app.at.AtCommandFormatter;
import app.modem.AtModemController;
import app.modem.FotaCallback;
import app.dialogs.MessageDialog;
import app.strings.StringIds;
import app.telephony.HexUtils;
import app.usb.ResultCallback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cmcc.travelerdialer.service.SerialUsbService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class FotaUpdateManager {

    public interface UpdateCallback {
        void onProgress(int percent);
        void onSuccess();
        void onFailure(String errorMsg);
    }

    private static final String TAG = "FotaUpdateManager";
    /**
     * Static so the lifecycle callbacks are registered at most once, however many times the
     * constructor runs.
     */
    private static boolean activityCallbacksRegistered = false;
    /**
     * A weak reference lets a finished activity be collected; when nothing is tracked, the dialog
     * code receives null.
     */
    private static WeakReference<Activity> resumedActivityRef = null;

    private final Context appContext;
    private final Handler handler;
    /**
     * Set by update and updateApp on acceptance and cleared by notifySuccess, notifyFailure or the
     * early exits after a failed file check or read.
     */
    private boolean isUpdating = false;
    /**
     * Written by the request methods on the calling thread and read by the task thread, which
     * clears it when done.
     */
    private byte[] fileData;
    /**
     * Callback of the latest accepted request; rejected requests report to their own callback
     * instead.
     */
    private UpdateCallback callback;

    private FotaUpdateManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        // Registration happens only when the application context is an Application.
        registerActivityCallbacksIfNeeded(this.appContext);
    }

    private static FotaUpdateManager instance;

    /**
     * Created lazily on first call; later callers get the same instance no matter which context
     * they pass.
     */
    public static FotaUpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new FotaUpdateManager(context);
        }
        return instance;
    }

    // 检查文件是否存在
    private boolean checkFileExists(String filePath) {
        File file = new File(filePath);
        // Both missing paths and directories return false, so either one leads to the "File not
        // exists" failure.
        return file.exists() && file.isFile();
    }

    // 读取文件内容为字节数组
    private byte[] readFileToBytes(String filePath) throws IOException {
        File file = new File(filePath);
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // Copies in 4096-byte chunks until read returns -1, so the returned array's size is
            // the number of bytes read from the file.
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            return bos.toByteArray();
        }
    }

    // 启动 AT+UPDATE 命令发送任务
    public class UpdateTask extends Thread {
        /**
         * The caller's byte count, used for the command text and the timeout; it is not checked
         * against the length of fileData.
         */
        private final int fileLength;

        public UpdateTask(int len) {
            super();
            this.fileLength = len;
        }

        @Override
        public void run() {
            // Remembers the array this task started with, so the finally clears fileData only when
            // no newer request has replaced it.
            final byte[] taskData = fileData;

            try {
                sendUpdateCommandAndData();
            } catch (Exception e) {
                notifyFailure(e.getMessage());
            } finally {
                // Releases this task's file bytes when run returns, whether or not it threw. The busy
                // flag stays until the modem's result (notifySuccess / notifyFailure).
                if (fileData == taskData) {
                    fileData = null;
                }
            }
        }

        private void sendUpdateCommandAndData() {
            SerialUsbService usbService = SerialUsbService.instance;
            if (usbService == null) {
                notifyFailure("USB service not available");
                return;
            }

            final int finalFileLength = this.fileLength;
            // Taken into locals before run's finally can clear the field.
            final byte[] finalFileData = fileData;

            // 定义响应回调
            ResultCallback onResponse = new ResultCallback() {
                @Override
                public void onFailure(String reason) {
                    Log.e(TAG, "AT+UPDATE failed: " + reason);
                    notifyFailure("Failed to send update command: " + reason);
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "AT+UPDATE command succeeded");
                    notifyProgress(100);
                    notifySuccess();
                }
            };

            AtModemController atModemController = usbService.atHelper;
            if (null != atModemController) {
                // The listener is stored before the readiness check, so it is set even when the
                // command is never enqueued.
                atModemController.fotaListener = onResponse;
                if (atModemController.commandManager == null) {
                    onResponse.onFailure("AT interface not ready");
                    return;
                }
                // 超时时间：每 10 字节 1 毫秒再加 60 秒，至少 300 秒
                final long timeoutMs = Math.max(300000L, (finalFileLength > 0 ? finalFileLength : 0) / 10 + 60 * 1000);
                atModemController.commandManager.enqueueCommand(AtCommandFormatter.withPrefix(finalFileLength, "UPDATE="),
                        true, timeoutMs, new FotaCallback(atModemController), HexUtils.toHex(finalFileData));
            } else {
                onResponse.onFailure("AT helper not ready");
            }
        }
    }

    // 启动 AT+GTAPPOTA 命令发送任务
    public class AppUpdateTask extends Thread {
        private final int length;
        private final int type;

        public AppUpdateTask(int length, int type) {
            super();
            this.length = length;
            this.type = type;
        }

        @Override
        public void run() {
            // Same guard as in UpdateTask: only the array this task started with is released.
            final byte[] taskData = fileData;
            try {
                SerialUsbService usbService = SerialUsbService.instance;
                if (usbService == null) {
                    notifyFailure("USB service not available");
                    return;
                }

                // The array is passed by reference; clearing the field in finally does not take it
                // back from the service, and the ResultCallback may fire after run has returned.
                usbService.startOtaUpdate(length, type, fileData, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "AT+GTAPPOTA succeeded, type=" + type);
                        notifyProgress(100);
                        notifySuccess();
                    }

                    @Override
                    public void onFailure(String reason) {
                        Log.e(TAG, "AT+GTAPPOTA failed: " + reason);
                        notifyFailure("Failed to send GTAPPOTA: " + reason);
                    }
                });
            } catch (Exception e) {
                notifyFailure(e.getMessage());
            } finally {
                if (fileData == taskData) {
                    fileData = null;
                }
            }
        }
    }

    private String toUserMessage(String rawError) {
        // Every branch below returns this same title, so the dialog text does not depend on the
        // error; the raw text still reaches the UpdateCallback.
        String title = appContext.getString(StringIds.FOTA_DIALOG_TITLE);
        if (rawError == null) return title;
        String raw = rawError.trim();
        if (raw.isEmpty()) return title;
        String lower = raw.toLowerCase();
        if (lower.contains("generic error")) {
            return title;
        }
        if (lower.contains("usb service")) {
            return title;
        }
        if (lower.contains("already in updating")) {
            return title;
        }
        if (lower.contains("file not exists")) {
            return title;
        }
        if (lower.contains("failed to read")) {
            return title;
        }
        if (lower.contains("failed to send")) {
            return title;
        }
        return title;
    }

    private void showFailureDialog(String rawError) {
        // With no tracked activity, null is passed to MessageDialog as is.
        Activity ui = resumedActivityRef != null ? resumedActivityRef.get() : null;
        MessageDialog.showMessage(ui, toUserMessage(rawError));
    }

    private static void registerActivityCallbacksIfNeeded(Context context) {
        if (activityCallbacksRegistered) return;
        // Non-Application contexts return without setting the flag, so a later call with an
        // Application can still register.
        if (!(context instanceof Application)) return;
        activityCallbacksRegistered = true;
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                // Both started and resumed overwrite the reference, so whichever activity started
                // or resumed last is the one used.
                resumedActivityRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivityRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                WeakReference<Activity> ref = resumedActivityRef;
                Activity current = ref != null ? ref.get() : null;
                // Cleared only when the destroyed activity is the tracked one, so a newer activity
                // stays tracked.
                if (current == activity) {
                    resumedActivityRef = null;
                }
            }
        });
    }

    /**
     * Sets the tracked activity directly, for an activity the lifecycle callbacks have not yet
     * reported.
     */
    public static void seedUiActivity(Activity activity) {
        if (activity != null) {
            resumedActivityRef = new WeakReference<>(activity);
        }
    }

    public static Activity getResumedUiActivity() {
        WeakReference<Activity> ref = resumedActivityRef;
        return ref != null ? ref.get() : null;
    }

    // 固件更新方法
    public void update(String filePath, int fileLength, UpdateCallback callback) {
        // The rejection is posted to the main thread and touches neither the stored callback nor
        // the busy flag, so the running update goes on.
        if (isUpdating) {
            handler.post(() -> {
                String msg = "Already in updating process";
                showFailureDialog(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            });
            return;
        }

        // Callback and flag are set before the file checks, so a missing or unreadable file
        // reports through this callback and then frees the manager.
        this.callback = callback;
        isUpdating = true;

        if (!checkFileExists(filePath)) {
            notifyFailure("File not exists: " + filePath);
            isUpdating = false;
            return;
        }

        try {
            this.fileData = readFileToBytes(filePath);
        } catch (IOException e) {
            notifyFailure("Failed to read file: " + e.getMessage());
            isUpdating = false;
            return;
        }

        // 启动 AT+UPDATE 命令任务
        new UpdateTask(fileLength).start();
    }

    // app更新方法
    public void updateApp(int length, int type, String filePath, UpdateCallback callback) {
        // 1. 校验 type（1~4）
        if (type < 1 || type > 4) {
            handler.post(() -> {
                // The dialog gets the formatted text, while the callback receives a fixed message.
                String msg = AtCommandFormatter.withPrefix(type, "Invalid type: ");
                showFailureDialog(msg);
                if (callback != null) {
                    callback.onFailure("Invalid type, expected 1-4");
                }
            });
            return;
        }

        // 2. 校验 length > 0
        if (length <= 0) {
            handler.post(() -> {
                String msg = "Invalid length";
                showFailureDialog(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            });
            return;
        }

        // The busy check comes after validation, so bad arguments are reported as such even while
        // another update is running.
        if (isUpdating) {
            handler.post(() -> {
                String msg = "Already in updating process";
                showFailureDialog(msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            });
            return;
        }

        this.callback = callback;
        isUpdating = true;

        if (!checkFileExists(filePath)) {
            notifyFailure("File not exists: " + filePath);
            isUpdating = false;
            return;
        }

        try {
            this.fileData = readFileToBytes(filePath);
        } catch (IOException e) {
            notifyFailure("Failed to read file: " + e.getMessage());
            isUpdating = false;
            return;
        }

        // 启动 AT+GTAPPOTA 命令任务
        new AppUpdateTask(length, type).start();
    }

    // 统一的回调通知方法
    private void notifySuccess() {
        // The flag clears at once on the calling thread; the stored callback is read only when the
        // posted runnable runs on the main thread.
        isUpdating = false;
        handler.post(() -> {
            if (callback != null) callback.onSuccess();
        });
    }

    private void notifyFailure(String error) {
        // The callback is captured before posting, so the failure goes to the callback current at
        // this moment even if a new request replaces the field first.
        final UpdateCallback cb = callback;
        isUpdating = false;
        handler.post(() -> {
            showFailureDialog(error);
            if (cb != null) cb.onFailure(error);
        });
    }

    private void notifyProgress(int percent) {
        // Posted to the main looper like the other notifications; the tasks here report only 100,
        // just before success.
        handler.post(() -> {
            if (callback != null) callback.onProgress(percent);
        });
    }
}
