/*
 * Hosts the dialer's three-tab main screen (keypad, recents, contacts), switching fragments
 * through a NavController and keeping each tab's highlight and the toolbar title in step. It shows
 * or hides a translation promo banner using the shared business subscription status, the device's
 * own number from the USB controller, and a saved preference for permanent dismissal. The banner
 * is checked again on create, resume, a new intent, and whenever the status manager calls
 * businessStatusListener. On start it launches and binds the serial USB foreground service and
 * puts the bound instance in a static holder. A Room query over call recents drives the
 * missed-call badge.
 */
package com.cmcc.travelerdialer.ui;

import res.StringIds;

import res.ViewIds;

import res.LayoutRes;

import app.store.room.CallRecent;

import app.usb.ServiceBinder;

import holder.SerialServiceHolder;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.cmcc.travelerdialer.manager.BusinessSubscriptionClient;
import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.cmcc.travelerdialer.manager.LocalBusinessStatusManager;
import com.cmcc.travelerdialer.manager.PermissionManager;
import com.cmcc.travelerdialer.manager.UsbDeviceController;
import com.cmcc.travelerdialer.room.AppDatabase;
import com.cmcc.travelerdialer.service.SerialUsbService;

import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own ServiceConnection, so bindService and unbindService both pass `this`.
 */
public class MainCallActivity extends AppCompatActivity implements android.content.ServiceConnection {
    private static final String TAG = "MainCallActivity:CMCCCALL";

    /**
     * Tab indices passed to updateTabSelection; any value other than recents or contacts gets the
     * keypad title.
     */
    private static final int TAB_KEYPAD   = 0;
    private static final int TAB_RECENTS  = 1;
    private static final int TAB_CONTACTS = 2;
    private NavController navController;

    private LinearLayout mllKeypad;
    private View mllRecents, mllContacts;

    // Image View
    private ImageView mIvKeypad, mIvRecents, mIvContacts,mIvBack;
    // Text View
    private TextView mTvKeypad, mTvRecents, mTvContacts, mTvRecentBadge;

    private TextView mTvToolbarTitle;

    // Main Call Buttons
    private LinearLayout mllKeypadBg,mllRecentBg,mllContactsBg;
    /**
     * When the layout has no banner view, every banner method returns early.
     */
    private View mTranslationPromoBanner;

    /**
     * Set in onServiceConnected and cleared on disconnect; bindSerialService only starts a new
     * bind while this is null.
     */
    private SerialUsbService mSerialUsbService;
    /**
     * Holds the return value of bindService, so onDestroy unbinds only a connection that was
     * actually bound.
     */
    private boolean bound;

    /**
     * Forwarded to InCallActivity; stays "0" unless the launching intent has a call_type extra.
     */
    private String call_type="0";
    private String phoneNumber = "Unknown Number";
    private static final int REQUEST_CODE_RECORD_AUDIO = 1201;
    /**
     * Private preferences file and key that store the permanent "never show" choice for the promo
     * banner.
     */
    private static final String PREF_MAIN_CALL = "main_call_prefs";
    private static final String PREF_TRANSLATION_PROMO_DISMISSED = "translation_promo_dismissed";

    // Permission Manager
    private PermissionManager permissionManager;

    /**
     * Kept in a field so the same instance can be removed in onDestroy; it hops to the UI thread
     * because the banner method touches views.
     */
    private final LocalBusinessStatusManager.StatusListener businessStatusListener =
            () -> runOnUiThread(this::setupTranslationPromoBanner);

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context before creation so resources, including the layout direction read
        // by applyToolbarBackIconDirection, follow the dialer's chosen locale.
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_main_call);

        if (getIntent().hasExtra("call_type")) {
            call_type = getIntent().getStringExtra("call_type");
        }
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        // Business flags from the launching intent are merged into the shared status before the
        // banner is first checked in initViews.
        absorbLocalBusinessFromIntent(getIntent());

        permissionManager = new PermissionManager(this);
        // Registered before initViews; a notification that arrives before then is harmless because
        // setupTranslationPromoBanner returns while the banner field is null.
        LocalBusinessStatusManager.getInstance(this).addListener(businessStatusListener);

        initViews();
        requestOverlayPermission();
        requestRecordAudioIfNeeded();
    }

    private void initViews(){

        // Banner
        mTranslationPromoBanner = findViewById(ViewIds.translation_promo_banner);

        // LinearLayout
        mllKeypad = findViewById(ViewIds.ll_keypad);
        mllRecents = findViewById(ViewIds.ll_recents);
        mllContacts = findViewById(ViewIds.ll_contacts);

        // Image View
        mIvKeypad = findViewById(ViewIds.iv_keypad);
        mIvRecents = findViewById(ViewIds.iv_recents);
        mIvContacts = findViewById(ViewIds.iv_contacts);
        mIvBack =findViewById(ViewIds.iv_back);

        // TextView
        mTvKeypad = findViewById(ViewIds.tv_keypad);
        mTvRecents = findViewById(ViewIds.tv_recents);
        mTvContacts = findViewById(ViewIds.tv_contacts);
        mTvRecentBadge = findViewById(ViewIds.tv_recent_badge);
        mTvToolbarTitle = findViewById(ViewIds.tv_toolbar_title);

        mllKeypadBg = findViewById(ViewIds.ll_keypad_bg);
        mllRecentBg = findViewById(ViewIds.ll_recent_bg);
        mllContactsBg = findViewById(ViewIds.ll_contacts_bg);

        // Runs after mIvBack is found, since it returns early on a null view.
        applyToolbarBackIconDirection();

        // Navigation setup
        navController = ((NavHostFragment) getSupportFragmentManager()
                .findFragmentById(ViewIds.nav_host_fragment)).getNavController();

        // Keypad tab is selected by default
        updateTabSelection(TAB_KEYPAD);

        // Each tab navigates to its fragment first and then updates the highlight and title.
        mllKeypad.setOnClickListener(v -> {
            navController.navigate(ViewIds.keypad_fragment);
            updateTabSelection(TAB_KEYPAD);
        });

        mllRecents.setOnClickListener(v -> {
            navController.navigate(ViewIds.recents_fragment);
             updateTabSelection(TAB_RECENTS);
        });

        mllContacts.setOnClickListener(v -> {
            navController.navigate(ViewIds.contacts_fragment);
            updateTabSelection(TAB_CONTACTS);
        });

        mIvBack.setOnClickListener(v -> {
            finish();
        });

        setupTranslationPromoBanner();

        // The observer is tied to this activity's lifecycle, and each emitted list of recents is
        // recounted from scratch.
        AppDatabase.getInstance(this).callRecentsDao()
                .observeAll().observe(this, this::updateMissedCallBadge);

        // Back finishes the activity instead of popping the navigation stack, so tab switches are
        // not undone one by one.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                    finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Setting selected on the icon, label and background lets selector drawables show the chosen
     * tab; only the contacts views are null-checked.
     */
    private void updateTabSelection(int selectedTab) {
        boolean isKeypad = selectedTab == TAB_KEYPAD;
        boolean isRecents = selectedTab == TAB_RECENTS;
        boolean isContacts = selectedTab == TAB_CONTACTS;

        mTvKeypad.setSelected(isKeypad);
        mIvKeypad.setSelected(isKeypad);
        mllKeypadBg.setSelected(isKeypad);

        mTvRecents.setSelected(isRecents);
        mIvRecents.setSelected(isRecents);
        mllRecentBg.setSelected(isRecents);

        if (mTvContacts != null) {
            mTvContacts.setSelected(isContacts);
        }
        if (mIvContacts != null) {
            mIvContacts.setSelected(isContacts);
        }
        if (mllContactsBg != null) {
            mllContactsBg.setSelected(isContacts);
        }

        updateToolbarTitle(selectedTab);
    }

    /**
     * Any index other than recents or contacts, for example 5, falls through to the keypad title.
     */
    private void updateToolbarTitle(int selectedTab) {
        if (mTvToolbarTitle == null) {
            return;
        }
        int titleRes;
        if (selectedTab == TAB_RECENTS) {
            titleRes = StringIds.title_recents;
        } else if (selectedTab == TAB_CONTACTS) {
            titleRes = StringIds.title_contacts;
        } else {
            titleRes = StringIds.title_keypad;
        }
        mTvToolbarTitle.setText(titleRes);
    }

    private void applyToolbarBackIconDirection() {
        if (mIvBack == null || getResources() == null) {
            return;
        }
        // In RTL, a scaleX of -1 mirrors the back arrow horizontally; LTR resets it to 1.
        boolean rtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        mIvBack.setScaleX(rtl ? -1f : 1f);
    }

    /**
     * Checks run in this order: already subscribed hides; a known local number asks the client to
     * ensure status, then checks again; an unknown number with unresolved capability schedules a
     * re-run; a saved dismissal hides; otherwise the banner is shown and its buttons wired.
     */
    private void setupTranslationPromoBanner() {
        if (mTranslationPromoBanner == null) {
            return;
        }
        UsbDeviceController usbController = UsbDeviceController.getInstance(this);

        // 已订阅同传：隐藏推广条。
        if (LocalBusinessStatusManager.getInstance(this).isInterpretSubscribed()) {
            hideTranslationPromoBannerForSession();
            return;
        }
        // This local shadows the phoneNumber field and holds the device's own number from the USB
        // controller, not the number being dialed.
        String phoneNumber = usbController.getLocalPhoneNumber();
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Status is read again right after this call so that a result the client already has
            // applies at once; any later change can still arrive through businessStatusListener.
            BusinessSubscriptionClient.getInstance(this).ensureInterpretStatusForUi(
                    phoneNumber);
            if (LocalBusinessStatusManager.getInstance(this).isInterpretSubscribed()) {
                hideTranslationPromoBannerForSession();
                return;
            }
        } else if (!usbController.isLocalPhoneCapabilityResolved()) {
            // The deferred callback re-enters this method on the UI thread; when the number is
            // empty but capability is already resolved, nothing is scheduled.
            usbController.whenLocalPhoneCapabilityKnown(
                    () -> runOnUiThread(this::setupTranslationPromoBanner));
        }

        if (isTranslationPromoDismissed()) {
            hideTranslationPromoBannerForSession();
            return;
        }

        mTranslationPromoBanner.setVisibility(View.VISIBLE);

        // The click listeners are reassigned on every call that reaches here, replacing the ones
        // set before.
        View ctaAdd = findViewById(ViewIds.translation_promo_cta);
        View closeIcon = findViewById(ViewIds.translation_promo_close);

        if (ctaAdd != null) {
            ctaAdd.setOnClickListener(v -> openTranslationPromoPage());
        }
        if (closeIcon != null) {
            closeIcon.setOnClickListener(v -> askDismissTranslationPromoBanner());
        }
    }

    /**
     * Only hides the view; the preference is untouched, so the next check, such as in onResume,
     * can show it again.
     */
    private void hideTranslationPromoBannerForSession() {
        if (mTranslationPromoBanner != null) {
            mTranslationPromoBanner.setVisibility(View.GONE);
        }
    }

    private void absorbLocalBusinessFromIntent(Intent intent) {
        // The merge is skipped when fromIntent returns null.
        HashMap<String, Boolean> map = LocalBusinessStatusManager.fromIntent(intent);
        if (map != null) {
            LocalBusinessStatusManager.getInstance(this).putAll(map);
        }
    }

    private boolean isTranslationPromoDismissed() {
        return getSharedPreferences(PREF_MAIN_CALL, MODE_PRIVATE)
                .getBoolean(PREF_TRANSLATION_PROMO_DISMISSED, false);
    }

    /**
     * The flag is written with apply, so the disk write happens in the background, while the
     * banner is hidden right away.
     */
    private void dismissTranslationPromoPermanently() {
        getSharedPreferences(PREF_MAIN_CALL, MODE_PRIVATE).edit()
                .putBoolean(PREF_TRANSLATION_PROMO_DISMISSED, true)
                .apply();
        hideTranslationPromoBannerForSession();
    }

    /**
     * Positive hides for the session only, negative also saves the flag; cancelling the dialog
     * leaves the banner visible.
     */
    private void askDismissTranslationPromoBanner() {
        new AlertDialog.Builder(this)
                .setMessage(StringIds.translation_promo_dismiss_message)
                .setPositiveButton(StringIds.translation_promo_hide_session, (dialog, which) ->
                        hideTranslationPromoBannerForSession())
                .setNegativeButton(StringIds.translation_promo_never_show, (dialog, which) ->
                        dismissTranslationPromoPermanently())
                .setCancelable(true)
                .show();
    }

    private void openTranslationPromoPage() {
        // Marks the client so that the next onResume, after coming back from the page, can run
        // refreshAfterSubscribePageIfNeeded.
        BusinessSubscriptionClient.getInstance(this).markExpectRefreshAfterSubscribePage();
        String ssoToken = "";
        String url = buildTranslationPromoUrl(ssoToken);
        // If no app handles the VIEW intent, the error is logged and the user sees nothing.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e(TAG, "Failed to open translation promo page: " + url, e);
        }
    }

    /**
     * Public and static so the URL can be built outside this activity; a null token becomes an
     * empty one.
     */
    public static String buildTranslationPromoUrl(String ssoToken) {
        String safeToken = ssoToken != null ? ssoToken : "";
        return "https://promo.example/simultaneous-interpretation"
                + "?originLanguage=en&channel=1234568"
                + "&ssoToken=" + safeToken;
    }

    // Launches the in-call screen for the number carried by the current intent
    private void navigateToCallFragment(){
        // Posted to the main looper so it runs after onNewIntent returns; getIntent already
        // returns the intent stored there by setIntent.
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent incomingIntent = getIntent();
            if (incomingIntent != null && incomingIntent.hasExtra("phoneNumber")) {
                phoneNumber = incomingIntent.getStringExtra("phoneNumber");
                // Removes all whitespace, e.g. "+1 555 0100" becomes "+15550100".
                String dialNumber = phoneNumber.replaceAll("\\s", "");

                // Navigate to in call activity
                Intent inCallIntent= new Intent(MainCallActivity.this, InCallActivity.class);
                inCallIntent.putExtra("phoneNumber", dialNumber);
                inCallIntent.putExtra("call_type", call_type);
                inCallIntent.putExtra("call_status", "call");
                inCallIntent.putExtra("extra_should_auto_dial", true);
                // NEW_TASK is added to the in-call intent, which also carries the auto-dial flag.
                inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inCallIntent);
            }
        });
    }

    private void requestRecordAudioIfNeeded() {
        // Passing either the PermissionManager check or the platform check skips the request; a
        // null manager falls through to the platform check.
        if ((permissionManager != null && permissionManager.hasRecordAudioPermission())
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_CODE_RECORD_AUDIO);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must be stored before the posted runnable reads getIntent, and its flags
        // merged before the banner is checked again.
        setIntent(intent);
        absorbLocalBusinessFromIntent(intent);
        setupTranslationPromoBanner();
        navigateToCallFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
            // An empty result array, as when the request is interrupted, counts as denied; the
            // outcome is only logged.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "RECORD_AUDIO: " + (granted ? "granted" : "denied"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String latestPhoneNumber = UsbDeviceController.getInstance(this).getLocalPhoneNumber();
        // Runs even when the number is empty, passing it through unchanged, while the interpret
        // status check needs a number.
        BusinessSubscriptionClient.getInstance(this).refreshAfterSubscribePageIfNeeded(latestPhoneNumber);
        if (!TextUtils.isEmpty(latestPhoneNumber)) {
            BusinessSubscriptionClient.getInstance(this).ensureInterpretStatusForUi(
                    latestPhoneNumber);
        }
        setupTranslationPromoBanner();
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops the status manager singleton from calling into this
        // destroyed activity.
        LocalBusinessStatusManager.getInstance(this).removeListener(businessStatusListener);
        if (bound) {
            unbindService(this);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * Calls with callDirection -1 count as missed; 0 hides the badge, and for example 150 shows
     * "99+".
     */
    private void updateMissedCallBadge(List<CallRecent> calls) {
        if (mTvRecentBadge == null) {
            return;
        }
        int missedCount = 0;
        if (calls != null) {
            for (CallRecent call : calls) {
                if (call != null && call.callDirection == -1) {
                    missedCount++;
                }
            }
        }
        if (missedCount <= 0) {
            mTvRecentBadge.setVisibility(View.GONE);
        } else {
            mTvRecentBadge.setVisibility(View.VISIBLE);
            mTvRecentBadge.setText(missedCount > 99 ? "99+" : String.valueOf(missedCount));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindSerialService();
    }

    /**
     * Runs from every onStart while no service is connected; starting and the 300 ms wait happen
     * off the UI thread, and bindService is then called on it.
     */
    private void bindSerialService() {
        if (mSerialUsbService == null) {
            Intent intent = new Intent(this, SerialUsbService.class);
            new Thread(() -> {
                try {
                    startForegroundService(intent);
                    Thread.sleep(300);
                    runOnUiThread(() -> bound = bindService(intent, this, Context.BIND_AUTO_CREATE));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start service", e);
                }
            }).start();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to ServiceBinder, and its service goes both to this field and to the
        // static holder other components read.
        SerialServiceHolder.service = mSerialUsbService = ((ServiceBinder) service).service;
        Log.d(TAG, "Serial service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the local field is cleared; the static holder keeps its reference.
        mSerialUsbService = null;
        Log.d(TAG, "Serial service disconnected");
    }

    public void requestOverlayPermission() {
        // Without overlay permission this opens the system settings page for this package; it is
        // called from every onCreate while the permission is missing.
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1);
        }
    }
}
