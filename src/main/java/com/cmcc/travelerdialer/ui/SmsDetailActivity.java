/*
 * Shows one SMS conversation for the number passed in the "contact" extra, and lets the user send
 * new messages, retry sent ones and delete single messages. initData observes the DAO's LiveData
 * for the current contact and replaces the adapter list on each emission, marks the conversation
 * read and resolves a contact name for the title. Sending and retrying write to the database, hand
 * the text to SMSController and, on each result callback, update both the stored row and the
 * adapter's status from a new thread. The send button is enabled only while ServiceStatusTracker
 * reports STATE_SERVICE_CONNECT, through a listener added in onCreate and removed in onDestroy.
 * onNewIntent switches the contact and re-runs initData, which swaps the LiveData observer.
 */
package com.cmcc.travelerdialer.ui;

import res.ColorResIds;
import res.DrawableRes;
import res.LayoutRes;
import res.ViewIds;

import androidx.core.content.ContextCompat;

import app.store.room.SmsDao;
import app.store.room.SmsEntity;

import app.telephony.ContactLookup;
import app.telephony.PhoneNumbers;

import app.modem.SmsResultListener;

import app.esim.list.ChatAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.manager.DialerLocaleManager;
import com.cmcc.travelerdialer.manager.SMSController;
import com.cmcc.travelerdialer.manager.ServiceStatusTracker;
import com.cmcc.travelerdialer.room.AppDatabase;

import java.util.Collections;
import java.util.List;

public class SmsDetailActivity extends AppCompatActivity 
        implements ServiceStatusTracker.ServiceStatusListener {

    private static final String TAG = "CMCCSMS:Detail";

    private ImageView        mIvBack;
    private TextView         mTvPhone;
    private RecyclerView     mRvMessageList;
    private EditText         mEtMessage;
    private ImageView        mIvAdd;    // +号：暂不处理
    private ImageView        mIvSend;   // 发送按钮，直接发送信息

    private ChatAdapter      adapter;
    /**
     * Normalized number; every DAO query and send in this screen is keyed by it.
     */
    private String           contact;
    /**
     * Size of the previous emission, used to scroll only when the list grows.
     */
    private int lastMessageCount = 0;
    /**
     * Kept so its observers can be removed when onNewIntent switches the contact.
     */
    private LiveData<List<SmsEntity>> observedMessages;

    private ServiceStatusTracker serviceStatusTracker = ServiceStatusTracker.getInstance();

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the dialer's chosen locale before any resources are
        // read.
        super.attachBaseContext(DialerLocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorResIds.pageBackground));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, ColorResIds.pageBackground));
        setContentView(LayoutRes.activitySmsDetail);
        findViewById(android.R.id.content)
                .setBackgroundColor(
                        ContextCompat.getColor(this, ColorResIds.pageBackground));
        // Order matters: contact must be set before initData, and initData uses mTvPhone and the
        // adapter that initView creates. finish() only schedules closing, so the remaining setup
        // still runs when the contact is empty.
        parseIntent();
        initView();
        initData();
        // 添加服务状态监听器
        serviceStatusTracker.addStatusChangeListener(this);
        // 初始化发送按钮状态
        updateSendButtonState(serviceStatusTracker.getServiceStatus() == ServiceStatusTracker.STATE_SERVICE_CONNECT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除服务状态监听器
        if (serviceStatusTracker != null) {
            serviceStatusTracker.removeStatusChangeListener(this);
        }
    }

    private void parseIntent() {
        contact = PhoneNumbers.normalizePhoneNumber(getIntent().getStringExtra("contact"));
        if (TextUtils.isEmpty(contact)) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent; an empty new contact keeps the
        // current conversation.
        setIntent(intent);
        String newContact = PhoneNumbers.normalizePhoneNumber(intent.getStringExtra("contact"));
        if (!TextUtils.isEmpty(newContact)) {
            contact = newContact;
            initData();
        }
    }

    private void initView() {
        // 顶部导航栏
        mIvBack   = findViewById(ViewIds.backButton);
        // Must follow the back button lookup, since it returns early while mIvBack is null.
        applyToolbarBackIconDirection();
        mTvPhone  = findViewById(ViewIds.phoneText);

        // 聊天消息列表
        mRvMessageList = findViewById(ViewIds.messageList);
        mRvMessageList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(this);
        mRvMessageList.setAdapter(adapter);
        adapter.retryListener = this::retrySendMessage;
        adapter.actionListener = this::deleteSingleMessage;

        // 底部输入栏
        mEtMessage = findViewById(ViewIds.messageInput);
        mIvAdd     = findViewById(ViewIds.addButton); // +号：暂时不处理
        mIvSend    = findViewById(ViewIds.sendButton);

        // 发送按钮点击，直接发送信息
        mIvSend.setOnClickListener(v -> {
            // Whitespace-only input is ignored and the field is cleared only when a message is
            // actually sent.
            String text = mEtMessage.getText().toString().trim();
            if (!text.isEmpty()) {
                sendNewMessage(text);
                mEtMessage.setText("");
            }
        });

        // +号：暂时不处理（预留）
        mIvAdd.setOnClickListener(v -> {
        });

        // 返回按钮
        mIvBack.setOnClickListener(v -> finish());
    }

    private void applyToolbarBackIconDirection() {
        if (mIvBack == null || getResources() == null) {
            return;
        }
        boolean isRtl = getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        // A negative X scale mirrors the back arrow so it points the right way in right-to-left
        // layouts.
        mIvBack.setScaleX(isRtl ? -1f : 1f);
    }

    private void initData() {
        // The raw number is shown at once and replaced by a contact name if the background lookup
        // finds one.
        mTvPhone.setText(contact);
        resolveTitleDisplayName();

        // 按号码查询所有消息，并订阅 LiveData 更新
        SmsDao smsDao = AppDatabase.getInstance(this).smsDao();
        // The previous number's observer is removed, so only this number's messages fill the list.
        if (observedMessages != null) {
            // removeObservers(this) drops every observer this activity registered on the old
            // number's LiveData.
            observedMessages.removeObservers(this);
        }
        observedMessages = smsDao.observeByContact(contact);
        observedMessages.observe(this, messages -> {
            // 消息列表为 null 时也清空界面
            if (messages == null) {
                adapter.messages.clear();
                adapter.messages.addAll(Collections.emptyList());
                adapter.notifyDataSetChanged();
                // 重置消息计数
                lastMessageCount = 0;
                return;
            }

            adapter.messages.clear();
            adapter.messages.addAll(messages);
            adapter.notifyDataSetChanged();

            // 仅在消息数增加时滚动到最后一条
            if (!messages.isEmpty() && messages.size() > lastMessageCount) {
                // Example: the list goes from 3 to 4 messages, so it scrolls to index 3; a
                // deletion from 4 to 3 does not scroll.
                mRvMessageList.scrollToPosition(messages.size() - 1);
            }
            lastMessageCount = messages.size();
        });

        // 进入聊天详情后，立即将该会话的未读短信清零
        new Thread(() -> {
            // Runs on each initData call, so switching contacts through onNewIntent also marks the
            // new conversation read.
            smsDao.markContactAsRead(contact);
            // 通知外部刷新未读徽标等
            CallApi.getInstance(SmsDetailActivity.this).notifyBadgeCountChanged();
        }).start();
    }

    /**
     * 在后台线程查询号码对应的联系人姓名，并更新标题。
     */
    private void resolveTitleDisplayName() {
        // The number is captured so a lookup finishing after a contact switch can be recognised
        // and dropped.
        String number = contact;
        if (TextUtils.isEmpty(number) || mTvPhone == null) {
            return;
        }
        new Thread(
                () -> {
                    String name = ContactLookup.findContactName(getApplicationContext(), number);
                    runOnUiThread(
                            () -> {
                                if (isFinishing() || mTvPhone == null) {
                                    return;
                                }
                                // Ignores a result for a number that is no longer the current
                                // contact.
                                if (!TextUtils.equals(contact, number)) {
                                    return;
                                }
                                mTvPhone.setText(
                                        !TextUtils.isEmpty(name) ? name : number);
                            });
                },
                "SmsDetailContactLookup")
                .start();
    }

    private void deleteSingleMessage(SmsEntity message) {
        // An id of 0 or less is treated as not stored; deleting the row lets the observed LiveData
        // refresh the list.
        if (message == null || message.id <= 0) {
            return;
        }
        SmsDao smsDao = AppDatabase.getInstance(this).smsDao();
        new Thread(() -> {
            smsDao.deleteById(message.id);
            CallApi.getInstance(this).notifyBadgeCountChanged();
        }).start();
    }

    private void retrySendMessage(SmsEntity message) {
        // Received messages are not retried; only messages this device sent.
        if (message == null || message.isReceived) {
            return;
        }
        SmsDao smsDao = AppDatabase.getInstance(this).smsDao();
        long messageId = message.id;
        String number = message.contact;
        String content = message.content;
        new Thread(() -> {
            // Two status writes run in sequence before the adapter row is reset to status 0 and
            // the send starts.
            smsDao.updateSendStatus(messageId, 2, 0);

            smsDao.updateSendStatus(messageId, 3, 0);

            runOnUiThread(() -> adapter.updateStatus(messageId, 0));

            // Each callback writes its status pair on a new thread and posts the same second value
            // to the adapter on the UI thread: 1 on success, 2 on error, 3 on timeout.
            SMSController.getInstance(SmsDetailActivity.this).sendSms(number, content, false,
                new SmsResultListener() {
                    @Override
                    public void onSuccess() {
                        new Thread(() -> {
                            smsDao.updateSendStatus(messageId, 0, 1);
                            runOnUiThread(() -> adapter.updateStatus(messageId, 1));
                        }).start();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        new Thread(() -> {
                            smsDao.updateSendStatus(messageId, 0, 2);
                            runOnUiThread(() -> adapter.updateStatus(messageId, 2));
                        }).start();
                    }

                    @Override
                    public void onTimeout() {
                        new Thread(() -> {
                            smsDao.updateSendStatus(messageId, 0, 3);
                            runOnUiThread(() -> adapter.updateStatus(messageId, 3));
                        }).start();
                    }
                });
        }).start();
    }

    /**
     * 发送新信息：先落库并插入到列表，再通过 SMSController 发送，按回调更新发送状态。
     */
    private void sendNewMessage(String content) {
        SmsDao smsDao = AppDatabase.getInstance(this).smsDao();
        new Thread(() -> {
            // 1. 实例化消息对象并落库
            SmsEntity message = new SmsEntity(contact, false, content, 1, 0, "", System.currentTimeMillis());
            long messageId = smsDao.insertSms(message);
            message.id = messageId;

            // 2. 插入到列表并滚动到最后一条
            runOnUiThread(() -> {
                // The message is appended to the adapter at once; the next LiveData emission
                // replaces the list with the stored rows.
                adapter.messages.add(message);
                adapter.notifyItemInserted(adapter.messages.size() - 1);
                mRvMessageList.smoothScrollToPosition(adapter.messages.size() - 1);
            });

            // 3. 调用 SMSController 发送
            SMSController.getInstance(SmsDetailActivity.this).sendSms(contact, content, false,
                new SmsResultListener() {
                    @Override
                    public void onSuccess() {
                        new Thread(() -> {
                            smsDao.updateSendStatus(messageId, 0, 1);
                            runOnUiThread(() -> adapter.updateStatus(messageId, 1));
                        }).start();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        new Thread(() -> {
                            smsDao.updateSendStatus(messageId, 0, 2);
                            runOnUiThread(() -> adapter.updateStatus(messageId, 2));
                        }).start();
                    }

                    @Override
                    public void onTimeout() {
                        new Thread(() -> {
                            smsDao.updateSendStatus(messageId, 0, 3);
                            runOnUiThread(() -> adapter.updateStatus(messageId, 3));
                        }).start();
                    }
                });
        }).start();
    }

    /**
     * 更新发送按钮状态
     * @param enabled 是否启用发送按钮
     */
    private void updateSendButtonState(boolean enabled) {
        // runOnUiThread runs at once when already on the UI thread, as from onCreate, and posts
        // otherwise, since status changes may arrive on another thread.
        runOnUiThread(() -> {
            if (mIvSend == null) {
                return;
            }
            if (enabled) {
                mIvSend.setEnabled(true);
                mIvSend.setImageResource(DrawableRes.sendEnabled); // 可用图标
            } else {
                mIvSend.setEnabled(false);
                mIvSend.setImageResource(DrawableRes.sendDisabled); // 不可用图标
            }
        });
    }

    /**
     * 实现服务状态变化监听接口
     */
    @Override
    public void onServiceStatusChange(int status) {
        Log.d(TAG, "SmsDetailActivity,onServiceStatusChange:" + status);
        // Any status other than STATE_SERVICE_CONNECT disables sending.
        updateSendButtonState(status == ServiceStatusTracker.STATE_SERVICE_CONNECT);
    }
}
