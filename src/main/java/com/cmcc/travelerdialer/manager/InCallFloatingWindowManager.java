/*
 * Keeps one draggable overlay pill on screen that shows a call's elapsed time or a status text,
 * and opens InCallActivity when tapped. show stores the call details, then on the main-thread
 * handler builds the view once, places it top-left below the status bar and adds it to the window
 * manager. hide removes it through the same handler. While it is shown, updateTimerRunnable runs
 * every second: it reads the live call state from SerialServiceHolder.service, rewrites the text,
 * and hides the pill when the app's process is no longer visible or the state is 6.
 */
package com.cmcc.travelerdialer.manager;

import resources.DrawableIds;
import resources.StringIds;

import holder.SerialServiceHolder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcc.travelerdialer.service.SerialUsbService;
import com.cmcc.travelerdialer.ui.InCallActivity;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class InCallFloatingWindowManager {

    private static final String TAG = "InCallFloatingWindow";
    private static final int UPDATE_INTERVAL_MS = 1000;
    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread never
     * sees a partly built instance.
     */
    private static volatile InCallFloatingWindowManager instance;

    /**
     * Application context, so the singleton keeps no reference to the Activity or Service that
     * first called getInstance.
     */
    private final Context appContext;
    private final WindowManager windowManager;
    /**
     * All view changes and the timer run through this main-looper handler, which also keeps show
     * and hide posts in call order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Built once by ensureViewCreated and reused across show/hide cycles, together with
     * layoutParams and timerTextView, the text each tick rewrites.
     */
    private View floatingView;
    private WindowManager.LayoutParams layoutParams;
    private TextView timerTextView;

    private long callStartElapsedRealtime = 0L;
    /**
     * Kept from the last show call and sent to InCallActivity as extras when the pill is tapped.
     */
    private String phoneNumber;
    private String callStatus;
    // 7 is used when no call state is known
    private int callState = 7;
    /**
     * True only between a successful addView and the next hide; the timer stops rescheduling
     * itself once it turns false.
     */
    private boolean isShowing = false;

    private InCallFloatingWindowManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static InCallFloatingWindowManager getInstance(Context context) {
        if (instance == null) {
            synchronized (InCallFloatingWindowManager.class) {
                if (instance == null) {
                    instance = new InCallFloatingWindowManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Without overlay permission it returns before storing anything, so the previous call details
     * stay in place. The four fields are written on the caller's thread, before the posted block
     * runs.
     */
    public void show(long callStartElapsedRealtime, String phoneNumber, String callStatus, int callState) {
        if (!canShowOverlay()) {
            Log.w(TAG, "Overlay permission missing, skip floating window.");
            return;
        }
        this.callStartElapsedRealtime = callStartElapsedRealtime;
        this.phoneNumber = phoneNumber;
        this.callStatus = callStatus;
        this.callState = callState;

        // Posted because addView and the timer must run on the main thread, and so it is ordered
        // after any pending hide; failures are only logged and leave isShowing false.
        mainHandler.post(() -> {
            // Already on screen: keep the window and its position and only restart ticking, so the
            // new state shows at once.
            if (isShowing) {
                restartTimer();
                return;
            }
            try {
                ensureViewCreated();
                // Each fresh add moves the pill back to the top-left corner and drops any position
                // it was dragged to.
                resetFloatingToTopLeft();
                windowManager.addView(floatingView, layoutParams);
                isShowing = true;
                restartTimer();
                Log.d(TAG, "show floating window");
            } catch (Exception e) {
                Log.e(TAG, "show floating window failed", e);
            }
        });
    }

    /**
     * Posted like show, so a hide issued right after show runs after the add. Removing the timer
     * callbacks first stops any queued tick from rewriting the text or rescheduling.
     */
    public void hide() {
        mainHandler.post(() -> {
            try {
                mainHandler.removeCallbacks(updateTimerRunnable);
                if (floatingView != null && isShowing) {
                    windowManager.removeView(floatingView);
                }
            } catch (Exception e) {
                Log.e(TAG, "hide floating window failed", e);
            } finally {
                // Cleared even when removeView throws, so a later show does a fresh addView
                // instead of only restarting the timer.
                isShowing = false;
            }
        });
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Builds the view tree, its touch listener and the window params on first use only; later
     * calls keep all of them.
     */
    private void ensureViewCreated() {
        if (floatingView != null) {
            return;
        }

        LinearLayout root = new LinearLayout(appContext);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        int paddingH = dp(12);
        int paddingV = dp(8);
        root.setPadding(paddingH, paddingV, paddingH, paddingV);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC1F1F1F);
        bg.setCornerRadius(dp(22));
        root.setBackground(bg);

        // icon
        ImageView icon = new ImageView(appContext);
        icon.setImageResource(DrawableIds.iconCall);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        icon.setLayoutParams(iconLp);

        // time
        timerTextView = new TextView(appContext);
        timerTextView.setTextColor(0xFFFFFFFF);
        timerTextView.setTextSize(14);
        timerTextView.setPadding(dp(8), 0, 0, 0);
        timerTextView.setText("00:00:00");

        root.addView(icon);
        root.addView(timerTextView);

        attachDragAndTap(root);

        // FLAG_NOT_FOCUSABLE leaves keys and the soft keyboard with the app underneath,
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges, and
        // TYPE_APPLICATION_OVERLAY needs the permission that show checks.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        // Sets top-start gravity, so x and y are offsets from the top-left corner, which the drag
        // and clamp math relies on.
        resetFloatingToTopLeft();

        // Assigned last, so if any step above throws, floatingView stays null and the next show
        // rebuilds everything.
        floatingView = root;
    }

    /**
     * Tells a tap from a drag with the system touch slop. Once the finger passes the slop on
     * either axis, the gesture stays a drag until it ends and never counts as a tap.
     */
    private void attachDragAndTap(LinearLayout root) {
        final int touchSlop = ViewConfiguration.get(appContext).getScaledTouchSlop();
        // One-element arrays hold per-gesture state that the lambda must change, because captured
        // locals have to be effectively final.
        final float[] downRaw = new float[2];
        final int[] downWindow = new int[2];
        final boolean[] dragging = new boolean[]{false};

        root.setOnTouchListener((v, event) -> {
            if (layoutParams == null || floatingView == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRaw[0] = event.getRawX();
                    downRaw[1] = event.getRawY();
                    // Records the window position at touch down. Each move sets the position from
                    // this origin plus the total finger offset, so rounding errors do not build up
                    // over many moves.
                    downWindow[0] = layoutParams.x;
                    downWindow[1] = layoutParams.y;
                    dragging[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downRaw[0];
                    float dy = event.getRawY() - downRaw[1];
                    if (!dragging[0]
                            && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                        dragging[0] = true;
                    }
                    if (dragging[0]) {
                        // Example: down at raw (300, 500) with the window at (20, 90); a move to
                        // (340, 470) gives x = 60 and y = 60 before clamping.
                        layoutParams.x = downWindow[0] + (int) dx;
                        layoutParams.y = downWindow[1] + (int) dy;
                        clampFloatingPosition();
                        try {
                            windowManager.updateViewLayout(floatingView, layoutParams);
                        } catch (Exception e) {
                            Log.e(TAG, "updateViewLayout failed", e);
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float dx = event.getRawX() - downRaw[0];
                    float dy = event.getRawY() - downRaw[1];
                    // Up counts as a tap only if no drag started and the finger ends within the
                    // slop of where it went down.
                    if (!dragging[0]
                            && Math.abs(dx) <= touchSlop
                            && Math.abs(dy) <= touchSlop) {
                        openInCallFromFloat();
                    }
                    return true;
                }
                // Cancel is consumed and leaves the window where the last move put it.
                case MotionEvent.ACTION_CANCEL:
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * Removing before posting keeps a single tick chain alive; two chains would each repost, and
     * the text would update twice per second.
     */
    private void restartTimer() {
        mainHandler.removeCallbacks(updateTimerRunnable);
        mainHandler.post(updateTimerRunnable);
    }

    private final Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the chain quietly once the window is gone or the view was never built.
            if (!isShowing || timerTextView == null) {
                return;
            }
            if (!isAppInForeground()) {
                hide();
                return;
            }

            // The live state replaces the stored one unless the service reports no current call
            // (7); then the state from show or an earlier tick is kept.
            int liveState = getCurrentCallState();
            if (liveState != 7) {
                callState = liveState;
            }

            if (callState == 6) {
                hide();
                return;
            }
            if (callState == 0) {
                // The timer counts from SerialServiceHolder.callStartElapsedRealtime, not from the
                // start time passed to show.
                long startTime = SerialServiceHolder.callStartElapsedRealtime;
                // no start time recorded yet: count from now
                if (startTime <= 0L) {
                    startTime = SystemClock.elapsedRealtime();
                    SerialServiceHolder.callStartElapsedRealtime = startTime;
                }
                // max keeps the display at 00:00:00 if the start time is later than now.
                long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startTime);
                timerTextView.setText(formatDuration(elapsed));
            } else if (callState == 2) {
                timerTextView.setText(appContext.getString(StringIds.callDialing));
            } else if (callState == 3) {
                timerTextView.setText(appContext.getString(StringIds.callAlerting));
            } else if (callState == 4
                    || callState == 5) {
                timerTextView.setText("Incoming Call...");
            } else {
                // Any other state, including 7 when nothing was ever known, shows the
                // StringIds.callEnded text and keeps ticking.
                timerTextView.setText(appContext.getString(StringIds.callEnded));
            }
            // Rescheduled from inside run, so the chain lasts until one of the early returns above
            // or hide's removeCallbacks breaks it.
            mainHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Counts the app as foreground when any process whose name starts with the package name has
     * importance IMPORTANCE_VISIBLE or a smaller (more important) value. This prefix test also
     * matches ':'-suffixed secondary processes. A missing service or process list counts as
     * background, which hides the pill.
     */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        String packageName = appContext.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            if (info == null) {
                continue;
            }
            if (info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                continue;
            }
            if (info.processName != null && info.processName.startsWith(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hours are not wrapped, so 100 hours or more shows three hour digits. Example: 3_725_000 ms
     * is 1 h, 62 min % 60 = 2 and 3725 s % 60 = 5, giving 01:02:05.
     */
    private String formatDuration(long durationMillis) {
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis) % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Returns 7 when SerialServiceHolder has no service or the service reports no current call.
     */
    private int getCurrentCallState() {
        SerialUsbService service = SerialServiceHolder.service;
        if (service == null || service.getCurrentCall() == null) {
            return 7;
        }
        return service.getCurrentCall().state;
    }

    /**
     * NEW_TASK is needed because the start comes from the application context; SINGLE_TOP and
     * REORDER_TO_FRONT bring an existing InCallActivity forward instead of stacking another one.
     * The pill is hidden only if startActivity returns without throwing.
     */
    private void openInCallFromFloat() {
        try {
            Intent intent = new Intent(appContext, InCallActivity.class);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("call_status", callStatus);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            appContext.startActivity(intent);
            hide();
        } catch (Exception e) {
            Log.e(TAG, "open InCallActivity from floating window failed", e);
        }
    }

    private boolean canShowOverlay() {
        return Settings.canDrawOverlays(appContext);
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.75 gives 33.0 + 0.5 = 33.5, truncated to 33.
     */
    private int dp(int value) {
        float density = appContext.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    private void resetFloatingToTopLeft() {
        if (layoutParams == null) return;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = dp(8);
        // Placed 8 dp below the status bar, so the pill is not drawn under it.
        layoutParams.y = dp(8) + getStatusBarHeight();
    }

    /**
     * Keeps the whole pill on the display. Before the first layout the view reports zero size, so
     * 200 x 56 dp is assumed instead. Example: a 1080 px wide screen and a 300 px wide view give
     * maxX 780, so x = 900 becomes 780 and x = -40 becomes 0.
     */
    private void clampFloatingPosition() {
        if (layoutParams == null || floatingView == null) return;
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        int viewWidth = floatingView.getWidth();
        int viewHeight = floatingView.getHeight();
        if (viewWidth <= 0) viewWidth = dp(200);
        if (viewHeight <= 0) viewHeight = dp(56);

        int maxX = Math.max(0, screenWidth - viewWidth);
        int maxY = Math.max(0, screenHeight - viewHeight);
        layoutParams.x = Math.max(0, Math.min(layoutParams.x, maxX));
        layoutParams.y = Math.max(0, Math.min(layoutParams.y, maxY));
    }

    /**
     * Uses the platform's status_bar_height dimension, or 24 dp when that resource is not found.
     */
    private int getStatusBarHeight() {
        int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return dp(24);
    }
}
