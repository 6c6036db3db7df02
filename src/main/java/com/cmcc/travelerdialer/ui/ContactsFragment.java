/*
 * Lists the device contacts that have phone numbers, filters them as the user types, and starts a
 * call, an SMS conversation or the system contact page. onViewCreated wires the adapter, the
 * search watcher and the READ_CONTACTS launcher, then checks the permission. Once the permission
 * is held, loadContactsAsync queries the contacts provider on loadExecutor and hands the rows back
 * to the UI thread. The rows go into allContacts, the unfiltered master list. applyContactFilter
 * rebuilds adapter.items from that list on every search change and every reload. A tap places a
 * call; a long press opens a popup whose call, message and detail actions all act on
 * selectedContact.
 */
package com.cmcc.travelerdialer.ui;

import res.LayoutRes;
import res.StringIds;
import res.ViewIds;

import app.dialogs.SmsNewBottomSheetDialog;
import app.esim.list.ItemAdapter;
import app.esim.list.ItemEventListener;
import app.esim.list.MessageItem;
import app.telephony.CallHelper;
import app.telephony.PhoneNumbers;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.room.AppDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContactsFragment extends Fragment {

    /**
     * A single worker thread, so the contacts query and the SMS count lookups run one at a time
     * off the UI thread.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    private static final String TAG = "ContactsFragment";

    private EditText etSearch;
    private ItemAdapter adapter;
    private PopupWindow contactActionsPopup;
    /**
     * Set on each long press and read by the popup's click listeners, which are created only once.
     */
    private MessageItem selectedContact;
    private ActivityResultLauncher<String> permissionLauncher;
    private SmsNewBottomSheetDialog smsNewDialog;
    /**
     * Read and written only on the UI thread; adapter.items holds a filtered copy of it.
     */
    private final List<MessageItem> allContacts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_contacts, container, false);
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops queued tasks and interrupts a running one; results that still arrive
        // afterwards are discarded by the isAdded checks.
        loadExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (contactActionsPopup != null && contactActionsPopup.isShowing()) {
            contactActionsPopup.dismiss();
        }
        // The popup and dialog are tied to this view's context, so they are cleared and a
        // recreated view builds new ones. With etSearch null, a late reload filters with an empty
        // query.
        contactActionsPopup = null;
        if (smsNewDialog != null) {
            smsNewDialog.dismissDialog();
            smsNewDialog = null;
        }
        etSearch = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        etSearch = view.findViewById(ViewIds.et_search);

        RecyclerView rv = view.findViewById(ViewIds.rv_contacts);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ItemAdapter();
        rv.setAdapter(adapter);
        // Clicks go through the static helpers further down, which only forward to the host's
        // instance methods.
        adapter.listener = new ItemEventListener() {
            @Override
            public void onClick(MessageItem item) {
                ContactsFragment.onContactClick(ContactsFragment.this, item);
            }

            @Override
            public void onLongClick(MessageItem item, View v) {
                ContactsFragment.onContactLongClick(ContactsFragment.this, item, v);
            }

        };

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable is treated as an empty query, which restores the full list.
                ContactsFragment.onSearchTextChanged(ContactsFragment.this, editable != null ? editable.toString() : "");
            }
        });

        // Registration has to happen before the fragment reaches STARTED; onViewCreated runs
        // earlier, so checkContactsPermission may launch the launcher just below.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        loadContactsAsync();
                    } else if (isAdded()) {
                        // The callback can arrive after the fragment has detached, when
                        // requireContext would throw.
                        Toast.makeText(requireContext(), StringIds.contact_permission_denied, Toast.LENGTH_SHORT).show();
                    }
                }
        );

        checkContactsPermission();
    }

    /**
     * Keeps only digits and '+', so "+1 (555) 010-0199" becomes "+15550100199"; null or empty
     * input gives "".
     */
    private static String normalizePhoneForSearch(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        return phoneNumber.replaceAll("[^0-9+]", "");
    }

    /**
     * An item matches on any of three tests: a case-insensitive substring of sender, a raw
     * substring of text, or a substring after both sides are reduced by normalizePhoneForSearch.
     * For example, the query "5550100" is not a raw substring of "+1 (555) 010-0199", but it is
     * found in "+15550100199", so that item matches.
     */
    private void applyContactFilter(String query) {
        ItemAdapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        // A query of only whitespace counts as empty and shows every contact.
        String trimmedQuery = query == null ? "" : query.trim();
        if (TextUtils.isEmpty(trimmedQuery)) {
            List<MessageItem> all = new ArrayList<>(allContacts);
            adapter.items.clear();
            adapter.items.addAll(all);
            adapter.notifyDataSetChanged();
            return;
        }
        String lowerQuery = trimmedQuery.toLowerCase(Locale.getDefault());
        // A query with no digits or '+', such as "abc", normalizes to "". matchesDigits then stays
        // false, and only the name and raw-number tests can match.
        String digitsQuery = normalizePhoneForSearch(trimmedQuery);
        List<MessageItem> filtered = new ArrayList<>();
        for (MessageItem item : allContacts) {
            if (item == null) {
                continue;
            }
            boolean matchesName = !TextUtils.isEmpty(item.sender)
                    && item.sender.toLowerCase(Locale.getDefault()).contains(lowerQuery);
            boolean matchesNumber = !TextUtils.isEmpty(item.text)
                    && item.text.contains(trimmedQuery);
            boolean matchesDigits = !TextUtils.isEmpty(digitsQuery)
                    && !TextUtils.isEmpty(item.text)
                    && normalizePhoneForSearch(item.text).contains(digitsQuery);
            if (matchesName || matchesNumber || matchesDigits) {
                filtered.add(item);
            }
        }
        adapter.items.clear();
        adapter.items.addAll(filtered);
        adapter.notifyDataSetChanged();
    }

    private void checkContactsPermission() {

        boolean granted =
                ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            permissionLauncher.launch(
                    Manifest.permission.READ_CONTACTS
            );
        } else {
            loadContactsAsync();
        }
    }

    private void loadContactsAsync() {
        // The resolver is taken from the application context on the UI thread, before the task
        // runs, so the query no longer depends on the fragment staying attached.
        ContentResolver cr = requireContext().getApplicationContext().getContentResolver();
        loadExecutor.execute(() -> {
            List<MessageItem> data = queryContacts(cr);
            // The fragment may have detached during the query; the results are dropped in that
            // case.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                // Checked again on the UI thread, because the fragment can detach between posting
                // and running.
                if (!isAdded() || adapter == null) {
                    return;
                }
                allContacts.clear();
                allContacts.addAll(data);
                // Reapplies the current search text, so a reload keeps whatever filter the user
                // has typed.
                applyContactFilter(etSearch != null ? etSearch.getText().toString() : "");
            });
        });
    }

    @SuppressLint("Range")
    private List<MessageItem> queryContacts(ContentResolver cr) {

        List<MessageItem> result = new ArrayList<>();

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        String sortOrder =
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                        + " COLLATE LOCALIZED ASC";

        try (Cursor c = cr.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                sortOrder)) {

            if (c == null) return result;

            while (c.moveToNext()) {

                String name = c.getString(
                        c.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                        )
                );

                String phone = c.getString(
                        c.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                        )
                );

                long contactId = c.getLong(
                        c.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        )
                );

                if (TextUtils.isEmpty(phone)) continue;

                result.add(
                        new MessageItem(
                                name,
                                phone.trim(),
                                contactId
                        )
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "load contacts failed", e);
        }

        return result;
    }

    public static void onSearchTextChanged(ContactsFragment host, String text) {
        host.applyContactFilter(text);
    }

    public static void onContactLongClick(ContactsFragment host, MessageItem item, View v) {
        host.showContactActionsPopup(item, v);
    }

    /**
     * The popup is built on the first long press and reused afterwards. Its listeners read
     * selectedContact instead of capturing item, so each long press only updates that field. It is
     * focusable and outside-touchable, so a tap elsewhere dismisses it.
     */
    private void showContactActionsPopup(MessageItem item, View anchor) {
        selectedContact = item;
        if (contactActionsPopup == null) {
            View popupView = LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.popup_contact_actions, null);
            contactActionsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            contactActionsPopup.setOutsideTouchable(true);
            contactActionsPopup.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                            requireContext(),
                            android.R.drawable.dialog_holo_light_frame
                    )
            );

            popupView.findViewById(ViewIds.action_call).setOnClickListener(v -> {
                contactActionsPopup.dismiss();
                if (selectedContact != null) {
                    startCall(selectedContact);
                }
            });
            popupView.findViewById(ViewIds.action_message).setOnClickListener(v -> {
                contactActionsPopup.dismiss();
                if (selectedContact != null) {
                    openSmsForContact(selectedContact.text);
                }
            });
            popupView.findViewById(ViewIds.action_contact_detail).setOnClickListener(v -> {
                contactActionsPopup.dismiss();
                if (selectedContact != null) {
                    openContactDetail(selectedContact);
                }
            });
        }

        // Shows the popup below the pressed row, aligned to the row's start edge.
        contactActionsPopup.showAsDropDown(
                anchor,
                0,
                0,
                Gravity.START
        );
    }

    /**
     * Reads item.timestamp as the contact ID and appends it to Contacts.CONTENT_URI. A value of
     * zero or less, or a launch that throws (for example, when no activity handles the intent),
     * falls through to the unavailable toast.
     */
    private void openContactDetail(MessageItem item) {
        if (item != null && item.timestamp > 0L) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(item.timestamp)
                );
                intent.setData(contactUri);
                startActivity(intent);
                return;
            } catch (Exception e) {
                Log.e(TAG, "open contact detail failed", e);
            }
        }
        Toast.makeText(requireContext(), StringIds.contact_detail_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Normalizes the number, then counts the SMS stored for it in the Room database on
     * loadExecutor. If messages exist, it opens SmsDetailActivity with the "contact" extra;
     * otherwise it shows the new-message sheet prefilled with the number. The context is captured
     * before the task, because the fragment may detach while it runs.
     */
    private void openSmsForContact(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        final String number = PhoneNumbers.normalizePhoneNumber(phone);
        Context context = requireContext();
        loadExecutor.execute(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            int count = db.smsDao().countByContact(number);
            // getActivity is checked here and isAdded on the UI thread, because the fragment can
            // detach between the lookup and the post.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (!isAdded()) {
                        return;
                    }
                    if (count > 0) {
                        Intent intent = new Intent(requireContext(), SmsDetailActivity.class);
                        intent.putExtra("contact", number);
                        startActivity(intent);
                    } else {
                        // Created once and reused across messages; onDestroyView dismisses it and
                        // clears the field.
                        if (smsNewDialog == null) {
                            smsNewDialog = new SmsNewBottomSheetDialog(requireContext());
                        }
                        // 预填收件人号码
                        smsNewDialog.selectedNumber = smsNewDialog.currentNumber = PhoneNumbers.normalizePhoneNumber(number);
                        smsNewDialog.showDialog();
                    }
                });
            }
        });
    }

    public static void onContactClick(ContactsFragment host, MessageItem item) {
        host.startCall(item);
    }

    private void startCall(MessageItem item) {

        if (item == null) return;

        String number = item.text;

        if (TextUtils.isEmpty(number)) return;
        // Removes all whitespace, so "555 010 0199" becomes "5550100199"; '-' and '+' are kept as
        // they are.
        final String callNumber = number.replaceAll("\\s", "");
        // The InCallActivity launch is passed as a Runnable to CallHelper.runWithCallPermission
        // instead of running directly. Its extras ask the activity to dial the number at once.
        CallHelper.runWithCallPermission(requireContext(), () -> {
            Intent intent =
                    new Intent(requireContext(), InCallActivity.class);
            intent.putExtra("phoneNumber", callNumber);
            intent.putExtra("call_status", "call");
            intent.putExtra("call_type", "1");
            intent.putExtra("extra_should_auto_dial", true);
            startActivity(intent);
        }, null);
    }
}
