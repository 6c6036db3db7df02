/*
 * Debounces edits in the owner dialog's search field. Each edit drops a stale name match and
 * reschedules the owner's auto-match task for 600 ms later.
 */
package app.dialogs;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {

    public final SmsNewBottomSheetDialog owner;

    public SearchTextWatcher(SmsNewBottomSheetDialog owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While the owner's suppressTextWatch flag is set, edits neither clear the match nor
        // schedule the task.
        if (owner.suppressTextWatch) return;
        String query = s == null ? "" : s.toString().trim();
        if (!TextUtils.isEmpty(owner.matchedName) && !TextUtils.equals(query, owner.matchedName)) {
            owner.matchedName = null;
            owner.selectedNumber = null;
        }

        // Removing the pending task first means typing three letters 200 ms apart runs it once,
        // 600 ms after the last.
        owner.mainHandler.removeCallbacks(owner.autoMatchTask);
        owner.mainHandler.postDelayed(owner.autoMatchTask, 600);
    }
}
