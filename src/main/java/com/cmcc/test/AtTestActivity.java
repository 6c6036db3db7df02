/*
 * Provides a screen for sending AT commands to the modem through AtModemController and showing
 * what comes back. Commands, whether typed or set by quick buttons, go through sendInputCommand or
 * sendAtCommand to sendAt. Replies arrive through the controller's response stream, per-command
 * callbacks and a URC listener, which is added in onResume and removed in onPause and onDestroy.
 * Every log line passes through appendLog into pendingLog under logLock, and flushLogs moves each
 * batch into logHistory and the TextView on the main thread, 100 ms after the batch's first line.
 * A deploy button generates a fresh P-256 key pair, sends a readkey command, and one second later
 * sends a writekey command carrying the public key.
 */
package com.cmcc.test;

import app.modem.AtModemController;
import app.modem.UrcListener;
import com.cmcc.travelerdialer.R;
import app.log.DebugLog;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.cmcc.travelerdialer.manager.DialerLocaleManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

public class AtTestActivity extends AppCompatActivity {

    /**
     * Mirrors the text shown in logView and is capped near 80,000 chars by flushLogs. It is
     * changed only from main-thread code: flushes posted to mainHandler and the clear handler.
     */
    public final StringBuilder logHistory = new StringBuilder();
    public EditText inputEditText;
    public Button sendButton;
    public Button deployButton;
    public TextView logView;
    public ScrollView logScrollView;
    public AtModemController atController;
    public UrcListener urcListener;
    /**
     * Collects lines not yet shown; it and flushScheduled are only touched while holding logLock.
     */
    public final StringBuilder pendingLog = new StringBuilder();
    public final Object logLock = new Object();
    public final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * True while a flush is posted, so a burst of appendLog calls shares one post.
     */
    public boolean flushScheduled = false;
    public final Runnable flushRunnable = this::flushLogs;
    /**
     * Stays true while the view is within 40 px of the bottom, so the log follows new lines only
     * when the user has not scrolled up.
     */
    public boolean autoScroll = true;
    /**
     * Blocks a second key exchange until onDeployFinished or onDestroy clears it.
     */
    public boolean deploying;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_test);

        inputEditText = findViewById(R.id.et_command);
        sendButton = findViewById(R.id.btn_send);
        deployButton = findViewById(R.id.btn_deploy);
        logView = findViewById(R.id.tv_log);
        logScrollView = findViewById(R.id.sv_log);
        if (logScrollView != null) {
            logScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                if (logScrollView == null) return;
                View child = logScrollView.getChildAt(0);
                if (child != null) {
                    // This is the distance in pixels between the bottom of the content and the
                    // bottom of the visible area; 40 or less counts as being at the bottom.
                    int diff = (child.getBottom() - (logScrollView.getHeight() + logScrollView.getScrollY()));
                    autoScroll = diff <= 40;
                }
            });
        }

        atController = AtModemController.getInstance(this);
        sendButton.setOnClickListener(v -> sendInputCommand());
        findViewById(R.id.btn_clear).setOnClickListener(this::onClearClicked);
        if (deployButton != null) {
            deployButton.setOnClickListener(v -> runDeployKeyExchange());
        }
        bindQuickCommandButtons();

        // Shows each non-blank response from the controller's shared stream; observing with this
        // activity binds delivery to its lifecycle.
        Observer<String> responseObserver = response -> {
            if (response != null && !response.trim().isEmpty()) {
                appendLog("<<< 接收: " + response.trim());
            }
        };
        if (atController != null && atController.commandManager != null) {
            atController.commandManager.responseEvents.observe(this, responseObserver);
        }

        // The listener is only created here; onResume attaches it to the controller.
        urcListener = this::onUrcReceived;
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public final void onDestroy() {
        // Drops any pending log flush and the delayed writekey step, so neither runs after the
        // activity is gone.
        mainHandler.removeCallbacksAndMessages(null);
        deploying = false;
        if (atController != null && urcListener != null) {
            atController.listeners.remove(urcListener);
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (atController != null && urcListener != null) {
            atController.listeners.remove(urcListener);
            appendLog("已取消AT命令监听器");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (atController != null && urcListener != null) {
            // The contains check keeps repeated resumes from registering the listener twice.
            if (!atController.listeners.contains(urcListener)) {
                atController.listeners.add(urcListener);
            }
            appendLog("已注册AT命令监听器");
        }
    }

    public final void sendInputCommand() {
        String command = inputEditText.getText().toString().trim();
        if (command.isEmpty()) {
            Toast.makeText(this, "请输入AT命令", Toast.LENGTH_SHORT).show();
            return;
        }
        if (atController == null) {
            appendLog("错误: AT命令控制器未初始化");
            return;
        }
        appendLog(">>> 发送: " + command);
        try {
            // A command that starts with '+' loses that '+' and is sent with the flag true, so
            // "+CGMM" goes out as AT+CGMM. Other commands go out verbatim with false.
            boolean hasModem = command.startsWith("+");
            String cmdToSend = hasModem ? command.substring(1) : command;
            atController.sendAt(null, cmdToSend, hasModem);
            appendLog("命令已发送，等待设备响应...");
        } catch (Exception e) {
            appendLog("发送失败: " + e.getMessage());
            Log.e("AtTestActivity", "发送AT命令失败", e);
        }
    }

    /**
     * Each quick button fills the text field with its command and sends it through the same path
     * as manual input, so the command stays visible for editing.
     */
    public final void bindQuickCommandButtons() {
        Button btnReg = findViewById(R.id.btn_cireg);
        Button btnModel = findViewById(R.id.btn_cgmm);
        Button btnRevision = findViewById(R.id.btn_cgmr);
        Button btnImsi = findViewById(R.id.btn_cimi);
        if (btnReg != null) {
            btnReg.setOnClickListener(v -> {
                inputEditText.setText("+CIREG?");
                sendInputCommand();
            });
        }
        if (btnModel != null) {
            btnModel.setOnClickListener(v -> {
                inputEditText.setText("+CGMM");
                sendInputCommand();
            });
        }
        if (btnRevision != null) {
            btnRevision.setOnClickListener(v -> {
                inputEditText.setText("+CGMR");
                sendInputCommand();
            });
        }
        if (btnImsi != null) {
            btnImsi.setOnClickListener(v -> {
                inputEditText.setText("+CIMI");
                sendInputCommand();
            });
        }
    }

    /**
     * Queues one line and, if no flush is pending, posts a single flush for 100 ms later.
     */
    public final void appendLog(String message) {
        if (message == null || message.isEmpty()) return;
        synchronized (logLock) {
            // Once the queue reaches 120,000 chars, only about the last 60,000 are kept, cut
            // forward to a line start, behind a marker line. Example: at 130,000 chars the cut
            // starts at 70,000; if the next newline is at 70,010, the first 70,011 chars are
            // deleted and 59,989 remain.
            if (pendingLog.length() >= 120_000) {
                int keep = pendingLog.length() - 60_000;
                int idx = pendingLog.indexOf("\n", keep);
                if (idx > 0) keep = idx + 1;
                pendingLog.delete(0, Math.max(keep, 0));
                pendingLog.insert(0, "...[pending logs dropped]...\n");
            }
            pendingLog.append(message).append('\n');
            if (!flushScheduled) {
                flushScheduled = true;
                mainHandler.postDelayed(flushRunnable, 100);
            }
        }
    }

    /**
     * Runs on the main thread through mainHandler. The batch is taken under the lock but applied
     * to the views outside it, so appendLog callers are not held up by UI work.
     */
    public final void flushLogs() {
        if (isFinishing() || isDestroyed()) return;
        String batch;
        synchronized (logLock) {
            flushScheduled = false;
            if (pendingLog.length() == 0) return;
            batch = pendingLog.toString();
            pendingLog.setLength(0);
        }
        logHistory.append(batch);
        // Past 80,000 chars, history is cut to its last 80,000 at a line start and the whole view
        // is reset. Otherwise only the new batch is appended, which avoids resetting the full text
        // on every flush.
        if (logHistory.length() > 80_000) {
            int keep = logHistory.length() - 80_000;
            int idx = logHistory.indexOf("\n", keep);
            if (idx > 0 && idx < logHistory.length() - 1) keep = idx + 1;
            logHistory.delete(0, Math.max(keep, 0));
            logHistory.insert(0, "...[older logs cleared]...\n");
            logView.setText(logHistory);
        } else {
            logView.append(batch);
        }
        if (autoScroll && logScrollView != null) {
            // Posting lets the TextView lay out the new text first, so the scroll reaches the real
            // bottom.
            logScrollView.post(() -> logScrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    /**
     * Sends one command and logs it under the given tag. onFinish runs at once on the
     * blank-command, missing-controller and exception paths. Otherwise it is posted to the main
     * thread when the response callback fires, so chained steps such as the deploy sequence go on
     * either way.
     */
    public final void sendAtCommand(String command, Runnable onFinish, String tag) {
        if (command == null || command.trim().isEmpty()) {
            appendLog("[" + tag + "] 命令为空，跳过");
            if (onFinish != null) onFinish.run();
            return;
        }
        if (atController == null) {
            appendLog("[" + tag + "] 错误: AT命令控制器未初始化");
            if (onFinish != null) onFinish.run();
            return;
        }
        inputEditText.setText(command);
        appendLog(">>> 发送[" + tag + "]: " + command);
        try {
            // Uses the same leading '+' handling as sendInputCommand.
            boolean hasModem = command.startsWith("+");
            String cmdToSend = hasModem ? command.substring(1) : command;
            atController.sendAt(response -> {
                String resp = response == null ? "(null)" : response.trim();
                appendLog("<<< 结果[" + tag + "]: " + resp);
                if (onFinish != null) {
                    mainHandler.post(onFinish);
                }
            }, cmdToSend, hasModem);
        } catch (Exception e) {
            appendLog("[" + tag + "] 发送失败: " + e.getMessage());
            Log.e("AtTestActivity", "发送AT命令失败: " + tag, e);
            if (onFinish != null) onFinish.run();
        }
    }

    /**
     * Creates a new P-256 key pair and logs both halves as hex. It then sends readkey at once and
     * writekey one second later, without waiting for the readkey response. If key generation
     * throws, it logs and returns before deploying is set.
     */
    public final void runDeployKeyExchange() {
        if (deploying) {
            Toast.makeText(this, "CALLCONTROLDEPLOY 正在执行", Toast.LENGTH_SHORT).show();
            return;
        }
        if (atController == null) {
            appendLog("错误: AT命令控制器未初始化");
            return;
        }

        String myPrivateHex;
        String myPublicKey;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            KeyPair keyPair = kpg.generateKeyPair();

            ECPrivateKey priv = (ECPrivateKey) keyPair.getPrivate();
            myPrivateHex = toHex32(priv.getS());

            ECPublicKey pub = (ECPublicKey) keyPair.getPublic();
            ECPoint w = pub.getW();
            // The public key goes out as raw coordinates, X then Y at 32 bytes each, giving 128
            // hex chars.
            myPublicKey = toHex32(w.getAffineX()) + toHex32(w.getAffineY());
        } catch (Exception e) {
            appendLog("生成公私钥失败: " + e.getMessage());
            Log.e("AtTestActivity", "generate key pair failed", e);
            return;
        }

        deploying = true;
        if (deployButton != null) deployButton.setEnabled(false);
        appendLog("=== CALLCONTROLDEPLOY 开始 ===");
        appendLog("私钥(hex): " + myPrivateHex);
        appendLog("公钥(hex, X||Y): " + myPublicKey);

        String deployWrite =
                "+CALLCONTROLDEPLOY=\"writekey\",\"" + myPublicKey + "\"";
        sendAtCommand("+CALLCONTROLDEPLOY=\"readkey\"", null, "readkey");
        // onDeployFinished is chained only to writekey, so the button is re-enabled after
        // writekey's response or its send failure.
        mainHandler.postDelayed(() -> sendAtCommand(deployWrite, this::onDeployFinished, "writekey"), 1000L);
    }

    public final void onDeployFinished() {
        deploying = false;
        if (deployButton != null) deployButton.setEnabled(true);
        appendLog("=== CALLCONTROLDEPLOY 结束 ===");
    }

    /**
     * Renders a non-negative value as exactly 64 lowercase hex digits, big-endian. toByteArray may
     * add a leading zero sign byte, making 33 bytes, or return fewer than 32. A shorter array is
     * right-aligned with zero padding: 255 gives [00, FF] in the last two slots, so the text ends
     * in "00ff". A longer array keeps its low 32 bytes.
     */
    public static String toHex32(java.math.BigInteger value) {
        // Convert to fixed-size 32-byte unsigned big-endian
        byte[] b = value.toByteArray();
        byte[] out = new byte[32];
        if (b.length == 32) {
            System.arraycopy(b, 0, out, 0, 32);
        } else if (b.length == 33 && b[0] == 0) {
            System.arraycopy(b, 1, out, 0, 32);
        } else if (b.length < 32) {
            System.arraycopy(b, 0, out, 32 - b.length, b.length);
        } else {
            System.arraycopy(b, b.length - 32, out, 0, 32);
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte value1 : out) sb.append(String.format("%02x", value1 & 0xFF));
        return sb.toString();
    }

    /**
     * Logs to DebugLog before the blank check, so blank URCs still reach the debug log but not the
     * screen.
     */
    public final void onUrcReceived(String urc) {
        DebugLog.log("设备返回URC响应: ", urc, "AtTestActivity");
        if (urc == null || urc.trim().isEmpty()) return;
        appendLog("<<< URC事件: " + urc.trim());
    }

    /**
     * Clears the queue and the flag together under the lock and removes the posted flush, so no
     * old lines reappear after the view is emptied.
     */
    public final void onClearClicked(View v) {
        synchronized (logLock) {
            pendingLog.setLength(0);
            flushScheduled = false;
        }
        mainHandler.removeCallbacks(flushRunnable);
        logHistory.setLength(0);
        logView.setText("");
        autoScroll = true;
    }
}
