/*
 * Builds a screen-wide, non-focusable popup holding a twelve-key pad and turns each key press into
 * a callback carrying the pressed button's label. The constructor inflates the layout, sizes the
 * popup from the display metrics and wires the keys through bindKeys. It does not show the popup;
 * the anchor is only kept for callers.
 */
package app.dialogs;

import res.LayoutRes;
import res.ViewIds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

public final class KeypadPopup {

    public final View anchor;

    public final SelectionListener listener;

    public final PopupWindow popup;

    public KeypadPopup(Context ctx, View anchor, SelectionListener listener) {
        this.anchor = anchor;
        this.listener = listener;
        View container = LayoutInflater.from(ctx).inflate(LayoutRes.keypadPopup, null);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Width is the full display width in pixels (1080 on a 1080-pixel-wide screen), height
        // wraps the keypad, and false keeps the popup from taking focus.
        popup = new PopupWindow(container, dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        bindKeys(container);
    }

    public void bindKeys(View root) {
        int[] ids = {
                ViewIds.key1,
                ViewIds.key2,
                ViewIds.key3,
                ViewIds.key4,
                ViewIds.key5,
                ViewIds.key6,
                ViewIds.key7,
                ViewIds.key8,
                ViewIds.key9,
                ViewIds.key10,
                ViewIds.key11,
                ViewIds.key12
        };
        // Every id must exist in root, since the found Button is used without a null check; the
        // listener is read at click time, and a null listener makes presses do nothing.
        for (int id : ids) {
            Button b = root.findViewById(id);
            b.setOnClickListener(v -> {
                String txt = ((Button) v).getText().toString();
                if (listener != null) listener.onSelected(txt);
            });
        }
    }
}
