/*
 * Shows the call-recents list from the Room DAO's observed rows, overlays contact display names
 * read from the phone contacts provider, and routes taps and long presses to call, SMS and delete
 * actions. The adapter built in onViewCreated is the shared hub: LiveData replaces its rows, while
 * a single-thread executor rebuilds its nameByNumber map and posts a refresh to the UI thread,
 * both when the view is created and on each resume. A long press stores the chosen row in
 * selectedRecentEntity, which the lazily built popup's buttons read when clicked. Database writes
 * and the SMS count lookup run on short-lived executors off the UI thread.
 */
package com.cmcc.travelerdialer.ui;

import res.LayoutRes;
import res.ViewIds;

import app.store.room.CallRecent;
import app.store.room.CallRecentDao;
import app.store.room.SmsDao;

import app.telephony.CallHelper;
import app.telephony.PhoneNumbers;

import app.dialogs.SmsNewBottomSheetDialog;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.room.AppDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.esim.list.CallRecordAdapter;

/** Recents list fragment. */
public class RecentsFragment extends Fragment {
    private static final String TAG = "RecentsFragment";
    private CallRecordAdapter adapter;
    /**
     * One worker thread runs contact lookups in order, so the loads queued by onViewCreated and
     * onResume run one after another. It lives as long as the fragment, not the view, and is
     * stopped in onDestroy.
     */
    private final java.util.concurrent.ExecutorService contactLookupExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    private PopupWindow recentActionsPopup;
    /**
     * Row picked by the latest long press; the popup's button listeners are created once, so they
     * read this field at click time rather than capturing a row.
     */
    private CallRecent selectedRecentEntity;
    private SmsNewBottomSheetDialog smsNewDialog;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentRecents, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recycler = view.findViewById(ViewIds.recentsList);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new CallRecordAdapter(requireContext());
        recycler.setAdapter(adapter);

        // The observer is bound to the view lifecycle, so it stops when the view is destroyed and
        // a fresh one is registered when the view is recreated; each emission replaces the
        // adapter's rows.
        CallRecentDao callRecentsDao =
                AppDatabase.getInstance(requireContext()).callRecentsDao();
        callRecentsDao
                .observeAll()
                .observe(
                        getViewLifecycleOwner(),
                        rows -> adapter.setItems(rows));
        adapter.clickListener = this::startCallFromRecent;
        adapter.longClickListener = this::showRecentActionsPopup;

        // On first display onResume follows and calls this again, so the contact query runs twice;
        // the second result simply replaces the first.
        loadContactNamesForDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContactNamesForDisplay();
    }

    /**
     * 从 {@link ContactsContract.CommonDataKinds.Phone} 加载号码→显示名并刷新列表。
     */
    private void loadContactNamesForDisplay() {
        // Returns while the fragment is detached or before onViewCreated has built the adapter.
        if (!isAdded() || adapter == null) {
            return;
        }
        // Without contacts permission nothing is queried and names already in the adapter are left
        // as they are.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The resolver is taken from the application context on the UI thread so the background
        // task does not need requireContext, which throws once the fragment is detached.
        ContentResolver cr = requireContext().getApplicationContext().getContentResolver();
        contactLookupExecutor.execute(
                () -> {
                    Map<String, String> map = queryContactNameMap(cr);
                    // Re-checked after the query because the fragment may have detached while it
                    // ran.
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                    getActivity()
                            .runOnUiThread(
                                    () -> {
                                        // Checked again on the UI thread, since the posted
                                        // runnable can run after the view is gone.
                                        if (!isAdded() || adapter == null) {
                                            return;
                                        }
                                        // Clear then putAll makes each load a full replacement, so
                                        // a contact removed since the last load loses its name in
                                        // the list.
                                        adapter.nameByNumber.clear();
                                        if (map != null) {
                                            adapter.nameByNumber.putAll(map);
                                        }
                                        // Any row may gain or lose a name, so the whole list is
                                        // redrawn.
                                        adapter.notifyDataSetChanged();
                                    });
                });
    }

    /**
     * @return 多组“号码轨迹 → 显示名”合并结果；后出现的重复轨迹不覆盖先出现的。
     */
    @SuppressLint("Range")
    private Map<String, String> queryContactNameMap(ContentResolver cr) {
        // Every contacts phone row with a non-empty name and number adds its trimmed name under
        // each non-empty key that splitNumberVariants returns for the trimmed number. On a
        // duplicate key the first row read wins: if two contacts share a number, the one the
        // cursor returns first keeps it, and with no sort order given that is the provider's
        // default order.
        Map<String, String> map = new HashMap<>();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // try-with-resources closes the cursor on every path; a null cursor yields an empty map.
        try (Cursor cursor = cr.query(uri, projection, null, null, null)) {
            if (cursor == null) {
                return map;
            }
            while (cursor.moveToNext()) {
                // Both columns are in the projection, so getColumnIndex finds them; the lint check
                // it would raise is suppressed by the annotation.
                String name = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String number = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number)) {
                    continue;
                }
                name = name.trim();
                number = number.trim();
                List<String> keys = CallRecordAdapter.splitNumberVariants(number);

                for (String k : keys) {
                    if (TextUtils.isEmpty(k)) {
                        continue;
                    }
                    if (!map.containsKey(k)) {
                        map.put(k, name);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the entries collected before it are still returned.
            Log.e(TAG, "query contact names for recents failed", e);
        }
        return map;
    }

    /**
     * The popup is inflated once and reused; each long press only updates selectedRecentEntity and
     * shows it again below the anchor, aligned to its start edge.
     */
    private void showRecentActionsPopup(CallRecent recent, View anchor) {
        selectedRecentEntity = recent;
        if (recentActionsPopup == null) {
            View content =
                    LayoutInflater.from(requireContext()).inflate(LayoutRes.popupRecentActions, null);
            // A focusable popup with an outside-touchable background closes when the user touches
            // outside it.
            recentActionsPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            recentActionsPopup.setOutsideTouchable(true);
            recentActionsPopup.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                            requireContext(), android.R.drawable.dialog_holo_light_frame));

            content.findViewById(ViewIds.actionCall)
                    .setOnClickListener(v -> {
                        // Each action dismisses first, then reads the stored row, returning if
                        // none was set.
                        recentActionsPopup.dismiss();
                        CallRecent target = selectedRecentEntity;
                        if (target == null) {
                            return;
                        }
                        startCallFromRecent(target);
                    });
            content.findViewById(ViewIds.actionSms)
                    .setOnClickListener(v -> {
                        recentActionsPopup.dismiss();
                        CallRecent target = selectedRecentEntity;
                        if (target == null) {
                            return;
                        }
                        openSmsForContact(target.phoneNumber);
                    });
            content.findViewById(ViewIds.actionDelete)
                    .setOnClickListener(v -> {
                        recentActionsPopup.dismiss();
                        CallRecent target = selectedRecentEntity;
                        if (target == null) {
                            return;
                        }
                        deleteRecent(target);
                    });
        }
        recentActionsPopup.showAsDropDown(anchor, 0, 0, Gravity.START);
    }

    /**
     * The context is captured on the UI thread before the task starts. A new executor is made per
     * call; shutdown after submitting lets that one task finish and then ends the thread.
     */
    private void deleteRecent(CallRecent recent) {
        Context context = requireContext();
        java.util.concurrent.ExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            deleteRecentEntry(recent, context);
        });
        executor.shutdown();
    }

    /**
     * Blocking database work, so callers run it off the main thread. A row with direction -1
     * removes every row for that number with that direction; any other direction deletes only this
     * row. The badge count is refreshed afterwards in both cases.
     */
    public static void deleteRecentEntry(CallRecent recent, Context context) {
        if (recent.callDirection == -1) {
            AppDatabase.getInstance(context)
                    .callRecentsDao()
                    .deleteByNumberAndDirection(-1, recent.phoneNumber);
        } else {
            AppDatabase.getInstance(context).callRecentsDao().delete(recent);
        }
        CallApi.getInstance(context).notifyBadgeCountChanged();
    }

    private void startCallFromRecent(CallRecent recent) {
        if (recent == null) {
            return;
        }
        // The call screen opens only through the permission helper; the third argument is passed
        // as null.
        CallHelper.runWithCallPermission(
                requireContext(),
                () -> {
                    Intent intent = new Intent(requireContext(), InCallActivity.class);
                    intent.putExtra("phoneNumber", recent.phoneNumber);
                    intent.putExtra("call_status", "call");
                    intent.putExtra("call_type", "1");
                    intent.putExtra("extra_should_auto_dial", true);
                    startActivity(intent);

                    // After the call screen is launched, all direction -1 rows for this number are
                    // removed in the background, matching the group delete in deleteRecentEntry.
                    if (recent.callDirection == -1) {
                        Context context = requireContext();
                        String number = recent.phoneNumber;
                        java.util.concurrent.ExecutorService executor =
                                java.util.concurrent.Executors.newSingleThreadExecutor();
                        executor.execute(() -> {
                            AppDatabase.getInstance(context)
                                    .callRecentsDao()
                                    .deleteByNumberAndDirection(-1, number);
                            CallApi.getInstance(context).notifyBadgeCountChanged();
                        });
                        executor.shutdown();
                    }
                },
                null);
    }

    /**
     * The number is normalized once and used both for the message count and the extra sent to
     * SmsDetailActivity. A conversation with at least one stored message opens the detail screen;
     * a count of 0 opens the reused new-SMS sheet instead.
     */
    private void openSmsForContact(String number) {
        String normalizedNumber = PhoneNumbers.normalizePhoneNumber(number);
        Context context = requireContext();
        java.util.concurrent.ExecutorService executor =
                java.util.concurrent.Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            SmsDao smsDao = db.smsDao();
            int msgCount = smsDao.countByContact(normalizedNumber);

            // getActivity is null once the fragment is detached, and then the result is dropped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                if (!isAdded()) {
                    return;
                }
                if (msgCount > 0) {
                    Intent intent = new Intent(requireContext(), SmsDetailActivity.class);
                    intent.putExtra("contact", normalizedNumber);
                    startActivity(intent);
                } else {
                    if (smsNewDialog == null) {
                        smsNewDialog = new SmsNewBottomSheetDialog(requireContext());
                    }
                    smsNewDialog.currentNumber = PhoneNumbers.normalizePhoneNumber(normalizedNumber);
                    smsNewDialog.selectedNumber = smsNewDialog.currentNumber;
                    smsNewDialog.showDialog();
                }
            });
        });
        executor.shutdown();
    }

    @Override
    public void onDestroyView() {
        // Only a showing popup is dismissed and dropped; one that is hidden is kept for the next
        // long press.
        if (recentActionsPopup != null && recentActionsPopup.isShowing()) {
            recentActionsPopup.dismiss();
            recentActionsPopup = null;
        }
        // The sheet is dismissed and dropped, so the next SMS action from a recreated view builds
        // a new one.
        if (smsNewDialog != null) {
            smsNewDialog.dismissDialog();
            smsNewDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running lookup; any UI update already posted still checks
        // isAdded before touching the adapter.
        contactLookupExecutor.shutdownNow();
        super.onDestroy();
    }
}
