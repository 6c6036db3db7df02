/*
 * Shows a full-screen dimmed overlay with a card holding an incoming SMS's sender and text, an OK
 * button, and a Copy button when the text appears to carry a verification code. showIncomingSms
 * runs on the main-thread handler: it builds the views once, fills every label from the
 * locale-wrapped context returned by DialerLocaleManager, rebinds the copy action for this message
 * and adds the window. If a message is already on screen, the same view is removed and added again
 * with the new text. The views and isShowing are changed only inside that post and in button
 * listeners, which all run on the main thread.
 */
package com.cmcc.travelerdialer.manager;

import resources.StringIds;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IncomingSmsOverlayManager {
    private static final String TAG = "IncomingSmsOverlay";
    // 兼容：012345 / Your code is 59484447 / 验证码 ...
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");
    /**
     * Created lazily with double-checked locking; volatile so a partly built instance is never
     * seen by another thread.
     */
    private static volatile IncomingSmsOverlayManager instance;

    private final Context appContext;
    private final WindowManager windowManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View overlayRoot;
    private WindowManager.LayoutParams params;
    private TextView titleView;
    private TextView senderView;
    private TextView messageView;
    private Button copyButton;
    private Button okButton;
    /**
     * True between a successful addView and the next hide; showIncomingSms uses it to decide
     * whether the old window must be removed before adding again.
     */
    private boolean isShowing = false;

    private IncomingSmsOverlayManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public static IncomingSmsOverlayManager getInstance(Context context) {
        if (instance == null) {
            synchronized (IncomingSmsOverlayManager.class) {
                if (instance == null) {
                    instance = new IncomingSmsOverlayManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Permission is checked inside the post, at display time; without it the message is dropped
     * with only a log line. A null or empty sender becomes the unknownSender text, and null
     * content becomes empty text, which also hides Copy.
     */
    public void showIncomingSms(String sender, String content) {
        mainHandler.post(() -> {
            if (!canShowOverlay()) {
                Log.w(TAG, "Overlay permission missing, skip SMS overlay");
                return;
            }
            try {
                ensureViewCreated();
                Context localizedContext = getLocaleContext();
                String finalSender = TextUtils.isEmpty(sender) ? localizedContext.getString(StringIds.unknownSender) : sender;
                String finalContent = TextUtils.isEmpty(content) ? "" : content;
                titleView.setText(localizedContext.getString(StringIds.incomingSmsTitle));
                senderView.setText(localizedContext.getString(StringIds.smsSenderFormat, finalSender));
                messageView.setText(finalContent);
                copyButton.setText(localizedContext.getString(StringIds.copyAction));
                okButton.setText(localizedContext.getString(StringIds.okAction));
                // Rebound for every message, so Copy never puts an earlier SMS's code on the
                // clipboard.
                bindCopyActionIfNeeded(finalContent);

                // removeViewImmediate detaches the window synchronously, so the addView that
                // follows does not hit a view that is still attached.
                if (isShowing) {
                    windowManager.removeViewImmediate(overlayRoot);
                    isShowing = false;
                }
                // Any failure is only logged; if addView throws after the removal above, isShowing
                // stays false.
                windowManager.addView(overlayRoot, params);
                isShowing = true;
            } catch (Exception e) {
                Log.e(TAG, "showIncomingSms failed", e);
            }
        });
    }

    /**
     * Builds the view tree and window params once; later messages reuse them and change only the
     * texts and the copy binding.
     */
    private void ensureViewCreated() {
        if (overlayRoot != null) {
            return;
        }

        LinearLayout root = new LinearLayout(appContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xB3000000);
        // The clickable root consumes taps on the dimmed area, so touching outside the card
        // neither closes the overlay nor reaches the apps behind it.
        root.setClickable(true);
        root.setFocusable(true);

        LinearLayout card = new LinearLayout(appContext);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(18), dp(20), dp(14));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFFFFFFFF);
        cardBg.setCornerRadius(dp(16));
        cardBg.setStroke(dp(1), 0xFFE6EAF0);
        card.setBackground(cardBg);
        card.setElevation(dp(10));
        // The card height is half the display height when the views are built. Example: a 2400 px
        // tall display gives a 1200 px card.
        int screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (screenHeight * 0.5f)
        );
        cardLp.leftMargin = dp(20);
        cardLp.rightMargin = dp(20);
        card.setLayoutParams(cardLp);

        titleView = new TextView(appContext);
        titleView.setText(getLocaleContext().getString(StringIds.incomingSmsTitle));
        titleView.setTextColor(0xFF20262E);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        senderView = new TextView(appContext);
        senderView.setTextColor(0xFF4B5563);
        senderView.setTextSize(14);
        senderView.setPadding(0, dp(8), 0, dp(6));
        senderView.setGravity(Gravity.START);
        senderView.setSingleLine(true);
        senderView.setEllipsize(TextUtils.TruncateAt.END);

        messageView = new TextView(appContext);
        messageView.setTextColor(0xFF111827);
        messageView.setTextSize(16);
        messageView.setLineSpacing(dp(4), 1.0f);
        messageView.setPadding(0, 0, 0, 0);

        ScrollView scrollView = new ScrollView(appContext);
        // Height 0 with weight 1 gives the scroll area whatever card height the title, sender and
        // buttons leave, so long messages scroll instead of pushing the buttons out of the card.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        );
        scrollLp.topMargin = dp(4);
        scrollLp.bottomMargin = dp(14);
        scrollView.setLayoutParams(scrollLp);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollView.setPadding(0, 0, 0, 0);
        scrollView.addView(messageView);
        scrollView.setClipToPadding(false);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setNestedScrollingEnabled(false);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(dp(16));
        scrollView.setLayoutParams(scrollLp);
        scrollView.setFocusable(false);

        LinearLayout buttonRow = new LinearLayout(appContext);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);

        copyButton = new Button(appContext);
        copyButton.setText(getLocaleContext().getString(StringIds.copyAction));
        copyButton.setAllCaps(false);
        styleButton(copyButton, false);

        okButton = new Button(appContext);
        okButton.setText(getLocaleContext().getString(StringIds.okAction));
        okButton.setAllCaps(false);
        styleButton(okButton, true);
        // OK only removes the window; the cached views are kept for the next message.
        okButton.setOnClickListener(v -> hide());

        LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        copyLp.rightMargin = dp(10);
        copyButton.setLayoutParams(copyLp);

        buttonRow.addView(copyButton);
        buttonRow.addView(okButton);

        card.addView(titleView);
        card.addView(senderView);
        card.addView(scrollView);
        card.addView(buttonRow);
        root.addView(card);

        // Full-screen, so the dim covers everything. Without FLAG_NOT_FOCUSABLE the overlay can
        // take focus, and FLAG_LAYOUT_IN_SCREEN lays it out against the whole screen.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.CENTER;

        overlayRoot = root;
    }

    /**
     * Shows Copy only when a code is found. The listener captures this message's code; on click it
     * copies the code with the localized copyAction text as the clip label, shows a toast and
     * closes the overlay. Without a code, the button is GONE and its listener is cleared.
     */
    private void bindCopyActionIfNeeded(String content) {
        String code = extractVerificationCode(content);
        if (!TextUtils.isEmpty(code)) {
            copyButton.setVisibility(View.VISIBLE);
            copyButton.setOnClickListener(v -> {
                Context localizedContext = getLocaleContext();
                ClipboardManager clipboardManager = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // If the clipboard service is missing, the click does nothing and the overlay
                // stays open.
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(localizedContext.getString(StringIds.copyAction), code));
                    Toast.makeText(appContext, localizedContext.getString(StringIds.codeCopiedToast), Toast.LENGTH_SHORT).show();
                    hide();
                }
            });
        } else {
            copyButton.setVisibility(View.GONE);
            copyButton.setOnClickListener(null);
        }
    }

    /**
     * Two checks apply: the text must contain a keyword (the English ones case-insensitively, the
     * Chinese ones as written), and then the first run of 4 to 8 digits with no digit on either
     * side is returned. Example: "Order 7788 code 5521" passes on "code" and returns 7788, the
     * first run. "1234567890 code" returns null, because every 4 to 8 digit stretch touches
     * another digit.
     */
    private String extractVerificationCode(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing independent of the device's default locale.
        String lower = content.toLowerCase(Locale.ROOT);
        if (!(lower.contains("code") || lower.contains("otp") || lower.contains("verify")
                || content.contains("验证码") || content.contains("校验码") || content.contains("动态码"))) {
            return null;
        }
        Matcher matcher = CODE_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Falls back to the plain application context when the locale manager returns null.
     */
    private Context getLocaleContext() {
        Context wrapped = DialerLocaleManager.getInstance().wrapContext(appContext);
        return wrapped != null ? wrapped : appContext;
    }

    /**
     * Primary and secondary buttons differ only in fill, text colour and a 1 dp outline on the
     * secondary. Both share an 18 dp corner radius, a 72 dp minimum width, the padding and 14 sp
     * text.
     */
    private void styleButton(Button button, boolean primary) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(18));
        if (primary) {
            bg.setColor(0xFF2D6BFF);
            button.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(0xFFF7F8FA);
            bg.setStroke(dp(1), 0xFFD7DCE3);
            button.setTextColor(0xFF374151);
        }
        button.setBackground(bg);
        button.setMinWidth(dp(72));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setTextSize(14);
    }

    /**
     * Called from the OK and Copy listeners on the main thread. isShowing is cleared even if the
     * removal throws, so the next message adds the view again.
     */
    private void hide() {
        try {
            if (overlayRoot != null && isShowing) {
                windowManager.removeViewImmediate(overlayRoot);
            }
        } catch (Exception e) {
            Log.e(TAG, "hide overlay failed", e);
        } finally {
            isShowing = false;
        }
    }

    /**
     * Rounds to the nearest pixel, like the floating call window: 20 dp at density 2.75 gives 55.
     */
    private int dp(int value) {
        float density = appContext.getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    private boolean canShowOverlay() {
        return Settings.canDrawOverlays(appContext);
    }
}
