/*
 * Presents a bottom-anchored, full-width choice dialog with a title and three rows that report the
 * numbers 1, 2 and 3. The views are built in onCreate, which the framework runs on first show, so
 * the title passed to the constructor is applied then.
 */
package app.dialogs;

import res.LayoutRes;
import res.ViewIds;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

public final class OptionDialog extends Dialog {
    public final String title;

    public final IntListener callback;

    public OptionDialog(Context ctx, String title, int selected, IntListener cb) {
        super(ctx);
        this.callback = cb;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(LayoutRes.optionDialog);
        Window w = getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setGravity(Gravity.BOTTOM);
            w.setBackgroundDrawableResource(android.R.color.transparent);
        }
        TextView tvTitle = findViewById(ViewIds.optionTitle);
        tvTitle.setText(title);
        bindOption(ViewIds.optionFirst, 1);
        bindOption(ViewIds.optionSecond, 2);
        bindOption(ViewIds.optionThird, 3);
        bindCloseButton();
    }

    /**
     * Each row's value is captured by its click lambda, so the optionSecond row reports 2.
     */
    public void bindOption(int id, int value) {
        View row = findViewById(id);
        row.setOnClickListener(v -> {onOptionClicked(value, v);
        });
    }

    public void bindCloseButton() {
        TextView btn = findViewById(ViewIds.optionCancel);
        btn.setOnClickListener(v -> dismiss());
    }

    /**
     * The dialog is dismissed before the callback runs; with a null callback the tap only closes
     * it, as the cancel button does.
     */
    public void onOptionClicked(int value, View v) {
        dismiss();
        if (callback != null) callback.onValue(value);
    }
}
