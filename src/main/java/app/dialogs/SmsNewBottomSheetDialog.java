/*
 * Drives a bottom sheet for composing an SMS to a number or a contact, and shows that number's
 * conversation. showDialog inflates and wires the views, prefills any preset currentNumber, starts
 * observing messages and listens for service status, which gates the send button. Contact lookups,
 * contact loading, message inserts and read marking run on new threads, and each result is posted
 * back through mainHandler before views or number state change. The input may show a contact name
 * while selectedNumber holds the number to send to. Dismissal removes the blur, the observers and
 * the listener, and clears that number state.
 */
package app.dialogs;

import app.res.DrawableIds;
import app.res.StringIds;

import app.esim.list.ChatAdapter;
import app.store.room.SmsDao;
import app.store.room.SmsEntity;
import app.telephony.ContactLookup;
import app.telephony.PhoneNumbers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cmcc.travelerdialer.api.CallApi;
import com.cmcc.travelerdialer.api.ErrorLogUtils;
import com.cmcc.travelerdialer.manager.SMSController;
import com.cmcc.travelerdialer.manager.ServiceStatusTracker;
import com.cmcc.travelerdialer.room.AppDatabase;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

public final class SmsNewBottomSheetDialog implements ServiceStatusTracker.ServiceStatusListener
{
    public final Context context;
    /**
     * View changes started on worker threads are posted through this main-looper handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as a field so the same Runnable instance can be removed from mainHandler on dismissal
     * and when the phone input gains focus.
     */
    public final Runnable autoMatchTask = this::autoMatchContact;
    public final ServiceStatusTracker statusTracker = ServiceStatusTracker.getInstance();
    public BottomSheetDialog dialog;
    public View contentView;
    public RecyclerView recyclerView;
    public ChatAdapter messageAdapter;
    public TextView closeButton;
    public EditText phoneInput;
    public EditText contentInput;
    public ImageView sendButton;
    public ImageView pickContactButton;
    public AlertDialog contactDialog;
    public ViewGroup blurTarget;
    /**
     * Number whose conversation is observed; refreshMessages does nothing while it is null, and a
     * value set before showDialog prefills the input.
     */
    public String currentNumber;
    /**
     * Normalized number used for sending when the input shows matchedName or digits that normalize
     * to the same number.
     */
    public String selectedNumber;
    /**
     * Contact name shown in the phone input in place of selectedNumber, or null when the input
     * holds a plain number.
     */
    public String matchedName;
    /**
     * True only for the duration of setPhoneText's setText call, and reset to false right after
     * it.
     */
    public boolean suppressTextWatch;
    /**
     * The one conversation observed, from refreshMessages until the next one or the dismissal.
     */
    public LiveData<List<SmsEntity>> observedMessages;

    public SmsNewBottomSheetDialog(Context context)
    {
        this.context = context;
    }

    /**
     * Builds a new dialog on each call; bindViews depends on contentView being inflated first, so
     * the order of these steps matters.
     */
    public final void showDialog()
    {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.context, app.res.StyleIds.sheet_theme);
        this.dialog = new BottomSheetDialog(contextThemeWrapper, app.res.StyleIds.sheet_dialog_theme);
        View inflate = LayoutInflater.from(contextThemeWrapper).inflate(app.res.LayoutRes.dialog_sms_new, null);
        this.contentView = inflate;
        this.dialog.setContentView(inflate);
        // Cancelling through back or an outside tap also goes through dismissDialog; the
        // remaining cleanup runs in onDialogDismiss.
        this.dialog.setOnCancelListener(dialogInterface -> dismissDialog());
        // Every dismissal, including programmatic ones, ends in onDialogDismiss.
        this.dialog.setOnDismissListener(this::onDialogDismiss);
        Window window = this.dialog.getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(18);
            window.setDimAmount(0.0f);
        }
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setOnShowListener(this::onDialogShown);
        bindViews();
        // A number preset in currentNumber becomes the selected number, is shown in the input and
        // is matched against the contacts.
        if (!TextUtils.isEmpty(this.currentNumber))
        {
            this.selectedNumber = this.currentNumber;
            setPhoneText(this.currentNumber);
            autoMatchContact();
        }
        refreshMessages();
        this.statusTracker.addStatusChangeListener(this);
        // The button starts enabled only if the service is already connected; later changes arrive
        // through onServiceStatusChange.
        setSendEnabled(this.statusTracker.getServiceStatus() == ServiceStatusTracker.STATE_SERVICE_CONNECT);
        this.dialog.show();
    }

    /**
     * Loads contacts on a worker thread only when READ_CONTACTS is granted; otherwise a toast
     * reports the denial and nothing is loaded.
     */
    public final void pickContact()
    {
        if (this.context == null || ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this.context, StringIds.contacts_permission_denied, Toast.LENGTH_SHORT).show();
            return;
        }
        View view = this.pickContactButton;
        if (view != null)
        {
            // Disabled so repeated taps start no second load; loadContacts enables it again on the
            // main thread when done.
            view.setEnabled(false);
        }
        new Thread(this::loadContacts, "SmsNewPickContact").start();
    }

    /**
     * Looks up a contact name for the typed text on a worker thread and hands the result to
     * applyMatchResult on the main thread; empty input clears the selection and the matched name
     * instead.
     */
    public final void autoMatchContact()
    {
        if (this.phoneInput == null)
        {
            return;
        }
        String typed = this.phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(typed))
        {
            this.selectedNumber = null;
            this.matchedName = null;
            return;
        }
        // Only look up input that is not the matched name and looks like a phone number.
        if ((!TextUtils.isEmpty(this.matchedName) && TextUtils.equals(typed, this.matchedName)) || TextUtils.isEmpty(typed) || typed.matches(".*[A-Za-z\\u4e00-\\u9fff].*") || typed.replaceAll("[^0-9]", "").length() < 3)
        {
            // Example: "12a" stops here because of its letter and "1-2" because it has only two
            // digits; text equal to the shown contact name stops here too.
            return;
        }
        String normalizedNumber = PhoneNumbers.normalizePhoneNumber(typed);
        // The normalized number is tried first, then the raw typed text if that finds no name.
        new Thread(() -> {
            String foundName = ContactLookup.findContactName(this.context, normalizedNumber);
            if (TextUtils.isEmpty(foundName))
            {
                foundName = ContactLookup.findContactName(this.context, typed);
            }
            String contactName = foundName;
            // typed is passed along so applyMatchResult can drop the result if the input changed
            // while the lookup ran.
            mainHandler.post(() -> applyMatchResult(typed, contactName, normalizedNumber));
        }, "SmsNewAutoMatchContact").start();
    }

    /**
     * Closes the picker and then the sheet; the sheet part runs only while the sheet is showing,
     * so a second call mostly does nothing.
     */
    public final void dismissDialog()
    {
        // A pending match must not run against a closed sheet.
        this.mainHandler.removeCallbacks(this.autoMatchTask);
        Dialog dialog = this.contactDialog;
        if (dialog != null && dialog.isShowing())
        {
            this.contactDialog.dismiss();
            this.contactDialog = null;
        }
        if (this.dialog != null && this.dialog.isShowing())
        {
            try
            {
                if (this.blurTarget != null)
                {
                    Blurry.delete(this.blurTarget);
                }
            }
            catch (Exception e)
            {
                ErrorLogUtils.logError(e, new StringBuilder("移除背景模糊失败: "), "SmsNewBottomSheetDialog:ACME_DEVICE");
            }
            // The listener and the number fields are cleared here and again in onDialogDismiss,
            // which the dismiss call below triggers.
            this.statusTracker.removeStatusChangeListener(this);
            this.dialog.dismiss();
            this.currentNumber = null;
            this.selectedNumber = null;
            this.matchedName = null;
        }
    }

    /**
     * Runs on the worker thread started by sendNewMessage: the database insert happens here, and
     * only the list update is posted to the main thread.
     */
    public final void deliverMessage(SmsDao smsDao, SmsEntity smsMessage, final String number, final String content)
    {
        final long messageId = smsDao.insertSms(smsMessage);
        // The generated row id is stored on the entity and given, with the DAO, to the send
        // callback.
        smsMessage.id = messageId;
        SMSController.getInstance(this.context).sendSms(number, content, false, new TaskCallback(this, smsDao, messageId));
        mainHandler.post(() -> {
            appendMessage(smsMessage);
        });
    }

    /**
     * Must run on the main thread because it changes the adapter and the views.
     */
    public final void appendMessage(SmsEntity smsMessage)
    {
        // The message is appended straight to the adapter's list so it appears at once, and the
        // list scrolls to it.
        this.messageAdapter.messages.add(smsMessage);
        this.messageAdapter.notifyItemInserted(this.messageAdapter.messages.size() - 1);
        recyclerView.scrollToPosition(this.messageAdapter.messages.size() - 1);
        contentInput.setText("");
        // Observes the conversation again; currentNumber names it because sendNewMessage set it
        // before the insert.
        refreshMessages();
    }

    /**
     * Called when a picker row is tapped: closes the picker, selects the contact's normalized
     * number and shows the contact's name, or the number when the name is empty.
     */
    public final void applyContact(Contact contact)
    {
        Dialog dialog = this.contactDialog;
        if (dialog != null)
        {
            dialog.dismiss();
        }
        String number = PhoneNumbers.normalizePhoneNumber(contact.number);
        // Example: a name with surrounding spaces is shown trimmed; an empty name leaves
        // matchedName null, and the number is shown instead.
        String displayedValue = TextUtils.isEmpty(contact.name) ? null : contact.name.trim();
        this.selectedNumber = number;
        this.currentNumber = number;
        if (!TextUtils.isEmpty(displayedValue))
        {
            this.matchedName = displayedValue;
            setPhoneText(displayedValue);
        }
        else
        {
            this.matchedName = null;
            if (!TextUtils.isEmpty(number))
            {
                setPhoneText(number);
            }
        }
        // The conversation switches to the chosen contact's number.
        refreshMessages();
    }

    /**
     * Writes text into the phone input, treating null as empty; does nothing before bindViews has
     * run.
     */
    public final void setPhoneText(String text)
    {
        if (this.phoneInput == null)
        {
            return;
        }
        this.suppressTextWatch = true;
        EditText editText = this.phoneInput;
        if (text == null)
        {
            text = "";
        }
        editText.setText(text);
        this.suppressTextWatch = false;
    }

    /**
     * typedText is the text at lookup time, contactName the found name or empty, and
     * normalizedNumber the normalized number. Nothing changes if the sheet closed or the text
     * changed since.
     */
    public final void applyMatchResult(String typedText, String contactName, String normalizedNumber)
    {
        if (this.phoneInput != null)
        {
            Dialog dialog = this.dialog;
            // The result is applied only while the sheet is showing and the trimmed input still
            // equals the text that was looked up.
            if (dialog != null && dialog.isShowing() && TextUtils.equals(this.phoneInput.getText().toString().trim(), typedText))
            {
                // A name was found: the normalized number becomes both the selected and the
                // observed number, and the name replaces the typed text.
                if (!TextUtils.isEmpty(contactName))
                {
                    this.selectedNumber = normalizedNumber;
                    this.currentNumber = normalizedNumber;
                    if (!TextUtils.isEmpty(contactName))
                    {
                        this.matchedName = contactName;
                        setPhoneText(contactName);
                        return;
                    }
                    this.matchedName = null;
                    if (!TextUtils.isEmpty(normalizedNumber))
                    {
                        setPhoneText(normalizedNumber);
                        return;
                    }
                    return;
                }
                // No name was found: the normalized number is selected, but currentNumber and the
                // observed conversation stay as they were.
                this.selectedNumber = normalizedNumber;
                this.matchedName = null;
                // The input is rewritten only when the normalized form differs from the typed
                // text.
                if (!TextUtils.equals(typedText, normalizedNumber))
                {
                    setPhoneText(normalizedNumber);
                }
            }
        }
    }

    @Override
    public final void onServiceStatusChange(int status)
    {
        Log.d("SmsNewBottomSheetDialog:ACME_DEVICE", "SmsDetailActivity,onServiceStatusChange:" + status);
        // Only STATE_SERVICE_CONNECT enables sending; any other status disables it.
        setSendEnabled(status == ServiceStatusTracker.STATE_SERVICE_CONNECT);
    }

    /**
     * Switches the observed LiveData to currentNumber's conversation and marks it read on a worker
     * thread; the context must be a LifecycleOwner or the cast fails.
     */
    public final void refreshMessages()
    {
        if (this.currentNumber == null)
        {
            return;
        }
        final SmsDao smsDao = AppDatabase.getInstance(this.context).smsDao();
        // Old observers are removed first so only one conversation feeds the list.
        if (this.observedMessages != null)
        {
            this.observedMessages.removeObservers((LifecycleOwner) this.context);
        }
        this.observedMessages = smsDao.observeByContact(this.currentNumber);
        this.observedMessages.observe((LifecycleOwner) this.context, new ListUpdateObserver(this));
        // The badge count is refreshed after marking the conversation read, so it counts the
        // change.
        new Thread(() -> {
            smsDao.markContactAsRead(this.currentNumber);
            CallApi.getInstance(this.context).notifyBadgeCountChanged();
        }).start();
    }

    /**
     * The observed conversation, the status listener, the number state and the blur are dropped
     * on every dismissal path, including ones that bypass dismissDialog.
     */
    public final void onDialogDismiss(DialogInterface dialogInterface)
    {
        // With the field nulled, the next refreshMessages has no old observers to remove.
        if (this.observedMessages != null)
        {
            this.observedMessages.removeObservers((LifecycleOwner) this.context);
            this.observedMessages = null;
        }
        this.statusTracker.removeStatusChangeListener(this);
        this.currentNumber = null;
        this.selectedNumber = null;
        this.matchedName = null;
        try
        {
            if (this.blurTarget != null)
            {
                Blurry.delete(this.blurTarget);
            }
        }
        catch (Exception e)
        {
            ErrorLogUtils.logError(e, new StringBuilder("移除背景模糊失败: "), "SmsNewBottomSheetDialog:ACME_DEVICE");
        }
    }

    /**
     * Makes the number the current conversation, builds the outgoing entity stamped with the
     * current time and hands the insert and the send to a worker thread.
     */
    public final void sendNewMessage(final String number, final String content)
    {
        // Set before the insert so the refreshMessages call in appendMessage observes this
        // number's conversation.
        this.currentNumber = number;
        final SmsEntity smsMessage = new SmsEntity(number, false, content, 1, 0, "", System.currentTimeMillis());
        final SmsDao smsDao = AppDatabase.getInstance(this.context).smsDao();
        new Thread(() -> {
            deliverMessage(smsDao, smsMessage, number, content);
        }).start();
    }

    /**
     * Shows the loaded contacts in a dialog, closing any picker already showing; a tapped row goes
     * to applyContact.
     */
    public final void showContactPicker(final List list)
    {
        Dialog dialog = this.contactDialog;
        if (dialog != null && dialog.isShowing())
        {
            this.contactDialog.dismiss();
        }
        // The sheet's themed context is used when contentView exists, otherwise the plain context.
        final Context context = this.contentView != null ? this.contentView.getContext() : this.context;
        View inflate = LayoutInflater.from(context).inflate(app.res.LayoutRes.dialog_contact_picker, null);
        inflate.setClipToOutline(true);
        final RecyclerView recyclerView = (RecyclerView) inflate.findViewById(app.res.ViewIds.contact_list);
        TextView textView = (TextView) inflate.findViewById(app.res.ViewIds.picker_close);
        // Example: a 2000 px tall screen gives a cap of 1100 px.
        final int maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.55f);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // Wrap content first so the list measures its full height; the posted check reads that
        // height after layout.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        recyclerView.setLayoutParams(layoutParams);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(new ContactAdapter(list, this::applyContact));
        // Cap the list at 55% of the screen height.
        recyclerView.post(() -> {
            // Only a list taller than the cap is shrunk; a shorter list keeps its wrapped height.
            if (recyclerView.getHeight() > maxHeight)
            {
                ViewGroup.LayoutParams cappedParams = recyclerView.getLayoutParams();
                cappedParams.height = maxHeight;
                recyclerView.setLayoutParams(cappedParams);
            }
        });
        this.contactDialog = new AlertDialog.Builder(context).setView(inflate).create();
        textView.setOnClickListener(view -> {
            if (this.contactDialog != null)
            {
                this.contactDialog.dismiss();
            }
        });
        // Once shown, the picker window gets a transparent background and 88% of the screen width,
        // e.g. 1080 × 0.88 = 950.4, truncated to 950 px.
        this.contactDialog.setOnShowListener(dialogInterface -> {
            Window window = this.contactDialog.getWindow();
            if (window != null)
            {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.88f);
                window.setAttributes(attributes);
            }
        });
        this.contactDialog.show();
    }

    /**
     * Posts the change to the main looper, so the button is updated on the main thread whichever
     * thread reports the status.
     */
    public final void setSendEnabled(final boolean enabled)
    {
        this.mainHandler.post(() -> {
            if (this.sendButton == null)
            {
                return;
            }
            this.sendButton.setEnabled(enabled);
            this.sendButton.setImageResource(enabled ? DrawableIds.send_enabled : DrawableIds.send_disabled);
        });
    }

    /**
     * Looks up the views in contentView and wires their listeners; contentView must already be
     * inflated, as showDialog does first.
     */
    public final void bindViews()
    {
        this.closeButton = (TextView) this.contentView.findViewById(app.res.ViewIds.close_button);
        this.phoneInput = (EditText) this.contentView.findViewById(app.res.ViewIds.phone_input);
        this.contentInput = (EditText) this.contentView.findViewById(app.res.ViewIds.content_input);
        this.sendButton = (ImageView) this.contentView.findViewById(app.res.ViewIds.send_button);
        ImageView imageView = (ImageView) this.contentView.findViewById(app.res.ViewIds.sheet_icon);
        this.pickContactButton = (ImageView) this.contentView.findViewById(app.res.ViewIds.pick_contact_button);
        this.recyclerView = (RecyclerView) this.contentView.findViewById(app.res.ViewIds.message_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        ChatAdapter chatAdapter = new ChatAdapter(this.context);
        this.messageAdapter = chatAdapter;
        recyclerView.setAdapter(chatAdapter);
        this.closeButton.setOnClickListener(view -> dismissDialog());
        View view = this.pickContactButton;
        if (view != null)
        {
            view.setOnClickListener(v -> pickContact());
        }
        this.phoneInput.addTextChangedListener(new SearchTextWatcher(this));
        // When the input gains focus a pending match is cancelled; when it loses focus the typed
        // text is matched.
        this.phoneInput.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (hasFocus)
            {
                this.mainHandler.removeCallbacks(this.autoMatchTask);
                // Show the number again while the matched name is being edited.
                if (!TextUtils.isEmpty(this.selectedNumber) && !TextUtils.isEmpty(this.matchedName) && TextUtils.equals(this.phoneInput.getText().toString().trim(), this.matchedName))
                {
                    // The selected number replaces the name so it can be edited, and the cursor
                    // moves to the end.
                    setPhoneText(this.selectedNumber);
                    this.phoneInput.setSelection(this.phoneInput.getText().length());
                    return;
                }
                return;
            }
            autoMatchContact();
        });
        // Next and Done start a match; returning false leaves the key's default action to the
        // system.
        this.phoneInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
            {
                autoMatchContact();
                return false;
            }
            return false;
        });
        this.sendButton.setOnClickListener(this::onSendClick);
    }

    /**
     * Blurs the host activity behind the sheet and forces the sheet to full height, expanded and
     * fixed in place.
     */
    public final void onDialogShown(DialogInterface dialogInterface)
    {
        try
        {
            if (this.context instanceof Activity)
            {
                ViewGroup viewGroup = (ViewGroup) ((Activity) this.context).getWindow().getDecorView();
                // Kept so that both dismissal paths can remove the same blur.
                this.blurTarget = viewGroup;
                Blurry.with(this.context).radius(15).sampling(1).color(Color.argb(60, 220, 220, 220)).async().animate(200).onto(viewGroup);
            }
        }
        catch (Exception e)
        {
            ErrorLogUtils.logError(e, new StringBuilder("应用背景模糊失败: "), "SmsNewBottomSheetDialog:ACME_DEVICE");
        }
        // Looked up after the dialog is shown; if it is not found, the sheet keeps its default
        // layout.
        View sheet = this.dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null)
        {
            ViewGroup.LayoutParams layoutParams = sheet.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            sheet.setLayoutParams(layoutParams);
            sheet.setBackgroundResource(android.R.color.transparent);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            // With fit-to-contents off, dragging disabled and the collapsed state skipped, the
            // sheet stays expanded at full height.
            behavior.setFitToContents(false);
            behavior.setDraggable(false);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Picks the recipient, checks both inputs, makes the normalized number the current
     * conversation and starts the send.
     */
    public final void onSendClick(View view)
    {
        String typed;
        final String recipient;
        EditText editText = this.phoneInput;
        if (editText == null)
        {
            typed = "";
        }
        else
        {
            typed = editText.getText().toString().trim();
        }
        // Send to the selected number when the input shows its name or the same number.
        if ((!TextUtils.isEmpty(this.selectedNumber) && !TextUtils.isEmpty(this.matchedName) && TextUtils.equals(typed, this.matchedName)) || (!TextUtils.isEmpty(this.selectedNumber) && !TextUtils.isEmpty(typed) && !typed.matches(".*[A-Za-z\\u4e00-\\u9fff].*") && typed.replaceAll("[^0-9]", "").length() >= 3 && TextUtils.equals(PhoneNumbers.normalizePhoneNumber(typed), PhoneNumbers.normalizePhoneNumber(this.selectedNumber))))
        {
            // Example: with a selected number and the input showing its contact name, or showing
            // digits that normalize to the same number, the selected number is used.
            recipient = this.selectedNumber;
        }
        else
        {
            // Otherwise the typed text itself is the recipient; it is normalized below.
            recipient = typed;
        }
        final String content = this.contentInput.getText().toString();
        // An empty recipient or empty content shows a toast and sends nothing; content is not
        // trimmed, so whitespace alone still counts.
        if (TextUtils.isEmpty(recipient))
        {
            Toast.makeText(this.context, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (content.isEmpty())
        {
            Toast.makeText(this.context, "请输入短信内容", Toast.LENGTH_SHORT).show();
            return;
        }
        final String number = PhoneNumbers.normalizePhoneNumber(recipient);
        final String name = this.matchedName;
        this.selectedNumber = number;
        this.currentNumber = number;
        // The input keeps showing the matched name if one is set, otherwise the normalized number.
        if (!TextUtils.isEmpty(name))
        {
            this.matchedName = name;
            setPhoneText(name);
        }
        else
        {
            this.matchedName = null;
            if (!TextUtils.isEmpty(number))
            {
                setPhoneText(number);
            }
        }
        sendNewMessage(number, content);
    }

    /**
     * Runs on the worker thread started by pickContact: reads every phone row sorted by display
     * name, then posts the collected list to the main thread.
     */
    public final void loadContacts()
    {
        final ArrayList contacts = new ArrayList<>();
        try
        {
            Cursor cursor = this.context.getApplicationContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"display_name", "data1"}, null, null, "display_name COLLATE LOCALIZED ASC");
            if (cursor != null)
            {
                try
                {
                    while (cursor.moveToNext())
                    {
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        String number = cursor.getString(cursor.getColumnIndex("data1"));
                        // Rows without a number are skipped; a missing name becomes empty, so the
                        // adapter shows the number as the title.
                        if (!TextUtils.isEmpty(number))
                        {
                            if (name == null)
                            {
                                name = "";
                            }
                            contacts.add(new Contact(name.trim(), number.trim()));
                        }
                    }
                }
                catch (Throwable th)
                {
                    // On a failure inside the loop the cursor is closed, any close failure is kept
                    // as suppressed, and the throwable is rethrown to the outer catch or, if it is
                    // not an Exception, out of the thread.
                    try
                    {
                        cursor.close();
                    }
                    catch (Throwable th2)
                    {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // A failed query is only logged; the posted step still runs with whatever rows were
            // collected.
            Log.e("SmsNewBottomSheetDialog:ACME_DEVICE", "query contacts for picker failed", e);
        }
        this.mainHandler.post(() -> {
            View view = this.pickContactButton;
            if (view != null)
            {
                // Enabled again even after a failure or when the sheet has closed.
                view.setEnabled(true);
            }
            Dialog dialog = this.dialog;
            // The picker opens only while the sheet is still showing; an empty result shows a
            // toast instead.
            if (dialog != null && dialog.isShowing())
            {
                if (contacts.isEmpty())
                {
                    Toast.makeText(this.context, StringIds.no_contacts, Toast.LENGTH_SHORT).show();
                    return;
                }
                showContactPicker(contacts);
            }
        });
    }
}
