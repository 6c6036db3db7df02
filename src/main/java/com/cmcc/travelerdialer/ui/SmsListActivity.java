/*
 * Shows SMS conversations in a list and lets the user open one, mark it read or delete it from a
 * long-press popup, or start a new message. onCreate builds the views, then subscribes to the
 * DAO's observed query. Each emitted list refills messageList for the adapter and starts a
 * background contact-name lookup. Popup database work runs on short-lived threads and returns to
 * the UI thread before touching views. The new-message button follows the service status tracker,
 * checked once at creation and again on every status callback.
 */
package com.cmcc.travelerdialer.ui;

import app.store.room.SmsDao;
import app.store.room.SmsEntity;

import app.telephony.ContactLookup;

import app.dialogs.SmsNewBottomSheetDialog;

import androidx.core.content.ContextCompat;

import res.ColorResIds;
import res.LayoutRes;
import res.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.cmcc.travelerdialer.manager.ServiceStatusTracker;
import com.cmcc.travelerdialer.room.AppDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.esim.list.MessageAdapter;
import app.esim.list.OnIndexClickListener;

public class SmsListActivity extends AppCompatActivity implements ServiceStatusTracker.ServiceStatusListener {
    private static final String TAG = "CMCCSMS:Detail";

    private ImageView mIvBack;
    private ImageView mIvEdit;
    private TextView mTvEmpty;
    private android.view.View actionMarkReadView;
    private android.view.View actionMarkReadDividerView;
    private SmsDao smsDao;
    private RecyclerView recyclerView;
    private MessageAdapter smsAdapter;
    /**
     * The adapter is built from this list and loadData refills it in place, so click handlers read
     * rows by the adapter's index from the same list.
     */
    private List<SmsEntity> messageList = new ArrayList<>();
    private PopupWindow smsActionsPopup;
    private SmsNewBottomSheetDialog smsNewMessagePopupWindow;
    /**
     * Set on every long press before the popup shows; the popup's listeners are built once and
     * read this field, so they act on the latest pressed row.
     */
    private SmsEntity selectedSmsEntity;
    private ServiceStatusTracker serviceStatusTracker= ServiceStatusTracker.getInstance();
    /**
     * One worker runs contact lookups in submission order; onDestroy shuts it down, after which
     * loadContactNamesForDisplay submits nothing.
     */
    private final ExecutorService contactLookupExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping happens here, before any resource is read, so strings and the layout direction
        // checked for the back icon come from the wrapped context.
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 开启全屏模式（沉浸式）
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        // 设置状态栏和导航栏颜色
         getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorResIds.background));
         getWindow().setNavigationBarColor(ContextCompat.getColor(this, ColorResIds.background));

        setContentView(LayoutRes.smsListLayout);

        // 设置全局背景色
        View rootView = findViewById(android.R.id.content);
        rootView.setBackgroundColor(ContextCompat.getColor(this, ColorResIds.background));

        // 调整内边距（避免状态栏遮挡）
        rootView.setPadding(0, getStatusBarHeight(), 0, 0);

        // initView must run first: loadData's observer uses the empty view, list and adapter it
        // creates, and updateEditButtonVisibility below needs mIvEdit.
        initView();
        initData();
        serviceStatusTracker.addStatusChangeListener(this);
        int serviceStatus = serviceStatusTracker.getServiceStatus();
        // 仅在服务状态为 3 时显示新建短信按钮
        updateEditButtonVisibility(serviceStatus == ServiceStatusTracker.STATE_SERVICE_CONNECT);
    }

    /**
     * Mirrors the back arrow with scaleX -1 in right-to-left layouts and restores 1 otherwise;
     * nothing happens if the view was not found.
     */
    private void applyToolbarBackIconDirection() {
        if (mIvBack == null || getResources() == null) {
            return;
        }

        boolean isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        mIvBack.setScaleX(isRtl ? -1F : 1F);
    }

    /**
     * getIdentifier returns 0 when the platform has no such dimension, so the height stays 0 and
     * no top padding is added.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void initData() {
        // smsDao must be set before loadData subscribes to it and before any long press, since the
        // popup's threads call it.
        smsDao = AppDatabase.getInstance(this).smsDao();
        loadData();
    }

    private void initView() {
        // Created eagerly; the edit click handler recreates it if this field has been cleared.
        smsNewMessagePopupWindow = new SmsNewBottomSheetDialog(this);

        mIvBack = findViewById(ViewIds.backButton);
        applyToolbarBackIconDirection();
        mIvEdit = findViewById(ViewIds.editButton);
        mTvEmpty = findViewById(ViewIds.emptyView);

        recyclerView = findViewById(ViewIds.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        smsAdapter = new MessageAdapter(messageList);
        recyclerView.setAdapter(smsAdapter);

        // 设置点击监听器
        smsAdapter.clickListener = new OnIndexClickListener() {
            @Override
            public void onItemClick(int index) {
                // 处理 item 点击事件
                Intent intent = new Intent(SmsListActivity.this, SmsDetailActivity.class);
                // Only the contact of the tapped row is passed on, under the key "contact".
                intent.putExtra("contact", messageList.get(index).contact);
                startActivity(intent);
            }
        };

        // The pressed view is kept as the anchor the popup drops down from.
        smsAdapter.longClickListener =  (smsEntity,view) -> {
            showSmsActionsPopup(smsEntity, view);
        };

        mIvBack.setOnClickListener(v -> finish());

        mIvEdit.setOnClickListener(v -> {
            if (smsNewMessagePopupWindow != null) {
                smsNewMessagePopupWindow.showDialog();
            } else {
                smsNewMessagePopupWindow = new SmsNewBottomSheetDialog(this);
                smsNewMessagePopupWindow.showDialog();
            }
        });
    }

    private void loadData() {
        // With this activity as lifecycle owner, updates arrive only while it is started and stop
        // once it is destroyed.
        smsDao.observeAll().observe(this, new Observer<List<SmsEntity>>(){
            @Override
            public void onChanged(List<SmsEntity> entities){
                // A null or empty result shows the empty view and hides the list.
                if (entities != null && !entities.isEmpty()) {
                    mTvEmpty.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    messageList.clear();
                    messageList.addAll(entities);
                    smsAdapter.notifyDataSetChanged();
                    // Names are reloaded after every data change so newly listed contacts get
                    // resolved.
                    loadContactNamesForDisplay();  // 重新加载联系人姓名
                } else {
                    mTvEmpty.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up contact edits or a permission granted while the screen
        // was away.
        loadContactNamesForDisplay();
    }

    private void loadContactNamesForDisplay() {
        // Does nothing before initView has built the adapter or after onDestroy shut the executor
        // down, where a submitted task would be rejected.
        if (smsAdapter == null || contactLookupExecutor.isShutdown()) {
            return;
        }
        // Without READ_CONTACTS nothing is loaded and names already shown stay as they are.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        contactLookupExecutor.execute(() -> {
            Map<String, String> names = ContactLookup.loadNames(getApplicationContext());
            // The adapter and its map are touched only on the UI thread, so the lookup result is
            // handed back there.
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                MessageAdapter adapter = smsAdapter;
                if (adapter == null) {
                    return;
                }
                // Clearing first drops contacts removed since the last lookup; a null result
                // leaves the map empty.
                adapter.nameMap.clear();
                if (names != null) {
                    adapter.nameMap.putAll(names);
                }
                adapter.notifyDataSetChanged();
            });
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceStatusTracker.removeStatusChangeListener(this);
        // Queued lookups are dropped and a running one is interrupted.
        contactLookupExecutor.shutdownNow();
        if (smsActionsPopup != null && smsActionsPopup.isShowing()) {
            smsActionsPopup.dismiss();
            smsActionsPopup = null;
        }
        if (smsNewMessagePopupWindow != null) {
            smsNewMessagePopupWindow.dismissDialog();
            smsNewMessagePopupWindow = null;
        }
    }

    /**
     * Builds the popup once and reuses it. Each call stores the pressed entity, counts its unread
     * messages on a new thread, then shows the popup below the anchor, aligned to its start edge.
     * A count of 2 shows the mark-read action and its divider; a count of 0 hides both.
     */
    private void showSmsActionsPopup(SmsEntity smsEntity, android.view.View anchorView) {
        selectedSmsEntity = smsEntity;
        if (smsActionsPopup == null) {
            android.view.View popupView = android.view.LayoutInflater.from(this)
                    .inflate(LayoutRes.smsActionsLayout, null);
            smsActionsPopup = new PopupWindow(
                    popupView, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
            smsActionsPopup.setOutsideTouchable(true);
            smsActionsPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, android.R.drawable.dialog_holo_light_frame));

            actionMarkReadView = popupView.findViewById(ViewIds.actionMarkRead);
            actionMarkReadDividerView = popupView.findViewById(ViewIds.actionMarkReadDivider);
            // Both actions dismiss the popup first, then act on selectedSmsEntity's contact in the
            // background.
            actionMarkReadView.setOnClickListener(v -> {
                smsActionsPopup.dismiss();
                if (selectedSmsEntity != null) {
                    markConversationRead(selectedSmsEntity.contact);
                }
            });

            android.view.View deleteAction = popupView.findViewById(ViewIds.actionDelete);
            deleteAction.setOnClickListener(v -> {
                smsActionsPopup.dismiss();
                if (selectedSmsEntity != null) {
                    deleteConversation(selectedSmsEntity.contact);
                }
            });
        }

        new Thread(() -> {
            int unreadCount = smsDao.countUnreadByContact(smsEntity.contact);
            runOnUiThread(() -> {
                // A screen left meanwhile has no window to show the popup on.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                boolean hasUnread = unreadCount > 0;
                if (actionMarkReadView != null) {
                    actionMarkReadView.setVisibility(hasUnread ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                if (actionMarkReadDividerView != null) {
                    actionMarkReadDividerView.setVisibility(hasUnread ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                smsActionsPopup.showAsDropDown(anchorView, 0, 0, android.view.Gravity.START);
            });
        }).start();
    }

    /**
     * No list refresh happens here; loadData's observer is the only path that updates the rows.
     */
    private void markConversationRead(String contact) {
        new Thread(() -> {
            smsDao.markContactAsRead(contact);
            // Runs on the same thread after the DAO call, so the badge notice follows the
            // completed change.
            CallApi.getInstance(SmsListActivity.this).notifyBadgeCountChanged();
        }).start();
    }

    /**
     * Same pattern as markConversationRead: DAO change, then badge notice, both off the UI thread.
     */
    private void deleteConversation(String contact) {
        new Thread(() -> {
            smsDao.deleteByContact(contact);
            CallApi.getInstance(SmsListActivity.this).notifyBadgeCountChanged();
        }).start();
    }

    @Override
    public void onServiceStatusChange(int status) {
            Log.d(TAG,"SmsListActivity,onServiceStatusChange:"+status);
            // Whatever thread the tracker calls from, updateEditButtonVisibility moves the view
            // change onto the UI thread.
            updateEditButtonVisibility((status == ServiceStatusTracker.STATE_SERVICE_CONNECT));
    }

    private void updateEditButtonVisibility(boolean connected) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise.
        runOnUiThread(() -> {
            mIvEdit.setVisibility(connected ? android.view.View.VISIBLE : android.view.View.GONE);
        });
    }

}
