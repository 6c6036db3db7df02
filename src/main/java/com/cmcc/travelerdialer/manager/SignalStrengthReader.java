/*
 * Reads modem signal strength by sending a CSQ command through the AT command queue and turning
 * the "+CSQ: rssi,ber" reply into a SignalStrengthInfo. query() first checks shared state guarded
 * by one lock: the last successful result, when the last reply arrived, and an in-flight flag with
 * its start time. From that it either answers from cache, refuses a duplicate, or checks USB and
 * AT readiness and enqueues the command. The reply is parsed by parseResponse, cached if
 * successful and handed to the caller through deliver(). startMonitor() repeats forced queries on
 * a main-thread timer until stopMonitor() is called.
 */
package com.cmcc.travelerdialer.manager;

import app.modem.AtModemController;
import app.modem.AtResponseCallback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cmcc.travelerdialer.api.SignalStrengthInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过 {@link AtModemController} 发送 AT+CSQ，解析信号强度（RSSI）。
 * <p/>
 * 前置：USB ready，且 AT 通道可用。
 */
public final class SignalStrengthReader {

    private static final String TAG = "SignalStrengthReader";

    public static final long DEFAULT_MIN_INTERVAL_MS = 2000L;

    /** 定时监控：首次延迟 */
    public static final long INITIAL_DELAY_MS = 8000L;

    /** 定时监控：周期 */
    public static final long PERIOD_MS = 60000L;

    /**
     * Captures two unsigned decimal integers after "+CSQ:", with optional spaces around the comma,
     * in any letter case; find() is used, so echo or a trailing "OK" may surround it, e.g. "+CSQ:
     * 23,99\r\nOK" gives rssi 23 and ber 99.
     */
    private static final Pattern CSQ_PATTERN =
            Pattern.compile("\\+CSQ:\\s*(\\d+)\\s*,\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    private final Context appContext;
    private final Object lock = new Object();

    /**
     * Holds only successful results, because the reply handler assigns it only when isSuccess() is
     * true; clearCache() sets it back to null.
     */
    private SignalStrengthInfo lastSuccess;
    /**
     * Time on the elapsedRealtime clock when the last AT reply arrived, successful or not; 0 means
     * no reply since start or since clearCache(), which disables the cache path.
     */
    private long lastQueryElapsedRealtimeMs;
    /**
     * Set under the lock before the readiness checks and cleared by the reply handler or
     * finishWithoutCache, so at most one CSQ is pending unless a forced call takes over.
     */
    private boolean queryInFlight;
    private long queryStartElapsedRealtimeMs;
    /**
     * Monitor state lives outside the lock; the tick runnable reads it on the main thread.
     */
    private Callback monitorCallback;
    private boolean monitorStarted;
    private Runnable monitorRunnable;

    public interface Callback {
        void onResult(SignalStrengthInfo info);
    }


    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile SignalStrengthReader instance;

    /**
     * Posting to the main looper means callbacks run on the main thread even when the reply
     * arrives on the AT queue's thread; an Exception from the callback is logged instead of
     * propagating into the looper.
     */
    private void deliver(@NonNull Callback callback, @NonNull SignalStrengthInfo info) {
        MAIN.post(() -> {
            try {
                callback.onResult(info);
            } catch (Exception e) {
                Log.w(TAG, "SignalStrength callback error", e);
            }
        });
    }

    @NonNull
    public static SignalStrengthReader getInstance(@NonNull Context context) {
        // Double-checked locking on the volatile field; only the first caller's application
        // context is kept.
        if (instance == null) {
            synchronized (SignalStrengthReader.class) {
                if (instance == null) {
                    instance = new SignalStrengthReader(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private SignalStrengthReader(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 发送一次 AT+CSQ。
     * <p/>
     * 若距上次查询完成未超过 {@code minIntervalMs} 且有成功缓存，直接回调缓存结果，不重复发 AT。
     * 若已有查询在进行中，回调缓存结果或失败；强制发送时，进行中超过 10 秒的查询视为卡住并重新发送。
     *
     * @param minIntervalMs 最小发送间隔（毫秒）；{@code <= 0} 时每次强制发送 AT+CSQ
     * @param timeoutMs AT+CSQ 的超时时长（毫秒）
     */
    public void query(long minIntervalMs, long timeoutMs, @NonNull Callback callback) {
        if (callback == null) {
            return;
        }

        final boolean forceSend = minIntervalMs <= 0L;
        final long throttleIntervalMs = forceSend ? 0L : minIntervalMs;
        final long nowElapsedRealtimeMs = SystemClock.elapsedRealtime();

        synchronized (lock) {
            // Cache hit example: with minIntervalMs 2000, a reply at 10000 ms and now 11500 ms,
            // 1500 < 2000 serves the cache. Because the timestamp also moves on failed replies, a
            // recent failure still lets an older success be returned.
            if (!forceSend
                    && lastSuccess != null
                    && lastSuccess.isSuccess()
                    && lastQueryElapsedRealtimeMs > 0
                    && (nowElapsedRealtimeMs - lastQueryElapsedRealtimeMs) < throttleIntervalMs) {
                Log.d(TAG, "Skip AT+CSQ, return cache within " + throttleIntervalMs + "ms");
                // The copy is rebuilt with the fourth argument true, where parseResponse passes
                // false for a fresh reading.
                deliver(callback, SignalStrengthInfo.success(
                        lastSuccess.getRssi(),
                        lastSuccess.getBer(),
                        lastSuccess.getLevel(),
                        true,
                        lastSuccess.getTimestampMs(),
                        lastSuccess.getRawResponse()));
                return;
            }

            if (queryInFlight) {
                // The age here is measured from when the pending query was sent. A forced call
                // takes over only once that age reaches 10000 ms.
                if (!forceSend || nowElapsedRealtimeMs - queryStartElapsedRealtimeMs < 10000L) {
                    // Waiting callers are not attached to the pending reply; they get the cached
                    // value now, or a QUERY_IN_FLIGHT failure if nothing has succeeded yet.
                    if (lastSuccess != null && lastSuccess.isSuccess()) {
                        Log.d(TAG, "Skip AT+CSQ, query in flight");
                        deliver(callback, SignalStrengthInfo.success(
                                lastSuccess.getRssi(),
                                lastSuccess.getBer(),
                                lastSuccess.getLevel(),
                                true,
                                lastSuccess.getTimestampMs(),
                                lastSuccess.getRawResponse()));
                    } else {
                        deliver(callback, SignalStrengthInfo.failure("QUERY_IN_FLIGHT"));
                    }
                    return;
                }
                Log.w(TAG, "Force query: clear stuck in-flight flag");
                queryInFlight = false;
            }
            // Every early exit below must clear this flag through finishWithoutCache; otherwise
            // non-forced calls keep getting the in-flight answer until a forced call arrives 10 s
            // later.
            queryInFlight = true;
            queryStartElapsedRealtimeMs = nowElapsedRealtimeMs;
        }


        UsbDeviceController usbDeviceController = UsbDeviceController.getInstance(appContext);
        if (usbDeviceController == null || !usbDeviceController.isUsbReady()) {
            Log.w(TAG, "AT+CSQ not sent: USB_NOT_READY");
            // The failure is delivered without touching lastQueryElapsedRealtimeMs, so a readiness
            // failure does not open a throttle window.
            finishWithoutCache(callback, SignalStrengthInfo.failure("USB_NOT_READY"));
            return;
        }

        AtModemController atModemController = AtModemController.getInstance(appContext);
        if (atModemController == null || atModemController.commandManager == null) {
            Log.w(TAG, "AT+CSQ not sent: AT_NOT_READY");
            finishWithoutCache(callback, SignalStrengthInfo.failure("AT_NOT_READY"));
            return;
        }

        Log.d(TAG, "Send AT+CSQ" + (forceSend ? " (force)" : ""));
        // The handler parses outside the lock, then clears the flag and stamps the reply time even
        // on failure, but replaces the cache only on success.
        atModemController.commandManager.enqueueCommand("CSQ", true, timeoutMs, new AtResponseCallback(response -> {
            SignalStrengthInfo info = parseResponse(response);
            synchronized (lock) {
                queryInFlight = false;
                lastQueryElapsedRealtimeMs = SystemClock.elapsedRealtime();
                if (info.isSuccess()) {
                    lastSuccess = info;
                }
            }
            deliver(callback, info);
        }), null);
    }

    /**
     * 启动定时信号强度轮询：{@link #INITIAL_DELAY_MS} 首次，此后每 {@link #PERIOD_MS} 一次。
     */
    public void startMonitor(@NonNull Callback callback) {
        // Stopping first leaves at most one tick chain posted. Each tick forces a real AT+CSQ
        // (interval 0), with the AT channel's usual 20 s time-out.
        stopMonitor();
        if (callback == null) {
            return;
        }
        monitorCallback = callback;
        monitorStarted = true;
        monitorRunnable = new Runnable() {
            @Override
            public void run() {
                // A tick that was already dequeued when stopMonitor() ran sees the flag and does
                // nothing.
                if (!monitorStarted) {
                    return;
                }
                final Callback cb = monitorCallback;
                if (cb != null) {
                    query(0L, 20000L, cb);
                    // The next tick is posted right after the query is enqueued, so the period is
                    // measured between ticks, not from the replies; a null callback ends the
                    // chain.
                    MAIN.postDelayed(this, PERIOD_MS);
                }
            }
        };
        Log.d(TAG, "startMonitor: first CSQ in " + INITIAL_DELAY_MS + "ms, period=" + PERIOD_MS + "ms");
        MAIN.postDelayed(monitorRunnable, INITIAL_DELAY_MS);
    }

    /** 停止定时轮询 */
    public void stopMonitor() {
        // removeCallbacks drops only pending ticks; the flag covers a tick that is about to run.
        monitorStarted = false;
        if (monitorRunnable != null) {
            MAIN.removeCallbacks(monitorRunnable);
            monitorRunnable = null;
        }
        monitorCallback = null;
    }

    /** 清除信号缓存，使下次 {@link #query} 必定发送 AT+CSQ */
    public void clearCache() {
        synchronized (lock) {
            // Resetting the timestamp to 0 fails the "> 0" test, and a null cache makes callers
            // who arrive during an in-flight query get QUERY_IN_FLIGHT.
            lastSuccess = null;
            lastQueryElapsedRealtimeMs = 0L;
        }
    }

    /** 获取上次成功缓存（不发送 AT+CSQ） */
    @Nullable
    public SignalStrengthInfo getLastSuccess() {
        synchronized (lock) {
            return lastSuccess;
        }
    }

    private void finishWithoutCache(@NonNull Callback callback, @NonNull SignalStrengthInfo info) {
        synchronized (lock) {
            queryInFlight = false;
        }
        deliver(callback, info);
    }

    @NonNull
    public static SignalStrengthInfo parseResponse(@Nullable String raw) {
        // Checks run in order: empty input, modem error or timeout text, pattern match, integer
        // parse. For error text the failure reason is the trimmed reply itself, e.g. "+CME ERROR:
        // 10".
        if (TextUtils.isEmpty(raw)) {
            return SignalStrengthInfo.failure("EMPTY_RESPONSE");
        }
        String normalized = raw.trim();
        if (normalized.toLowerCase().contains("timeout")
                || normalized.toUpperCase().startsWith("ERROR")
                || normalized.toUpperCase().contains("+CME ERROR")) {
            return SignalStrengthInfo.failure(normalized);
        }

        Matcher matcher = CSQ_PATTERN.matcher(normalized);
        if (!matcher.find()) {
            Log.w(TAG, "CSQ parse failed: " + normalized);
            return SignalStrengthInfo.failure("PARSE_FAILED");
        }

        // NumberFormatException arises when a matched digit run overflows int, e.g. "+CSQ:
        // 99999999999,99"; the timestamp uses wall-clock time, unlike the elapsedRealtime values
        // used for throttling.
        try {
            int rssi = Integer.parseInt(matcher.group(1));
            int ber = Integer.parseInt(matcher.group(2));
            int level = SignalStrengthInfo.mapRssiToLevel(rssi);
            return SignalStrengthInfo.success(
                    rssi,
                    ber,
                    level,
                    false,
                    System.currentTimeMillis(),
                    normalized);
        } catch (NumberFormatException e) {
            return SignalStrengthInfo.failure("PARSE_FAILED");
        }
    }
}
