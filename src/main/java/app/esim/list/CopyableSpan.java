/*
 * Clickable span over one slice of a chat message. A tap copies characters start to end of the
 * held SpannableString to the system clipboard as plain text and shows a short toast. When drawn,
 * the slice is dark blue with no underline. ChatAdapter creates one span per matched number and
 * reaches the Context through owner.
 */
package app.esim.list;

import res.StringIds;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

public final class CopyableSpan extends ClickableSpan {


    public final SpannableString text;
    public final int start;
    public final int end;

    public final ChatAdapter owner;

        public CopyableSpan(ChatAdapter owner, SpannableString text, int start, int end) {
            super();
            this.text = text;
            this.start = start;
            this.end = end;
            this.owner = owner;
        }

        @Override
        public void onClick(View widget) {
            ClipboardManager clipboard = (ClipboardManager) owner.context
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            // 创建剪贴板的数据对象
            // 参数1: 标签/描述，参数2: 要复制的文本
            ClipData clip = ClipData.newPlainText(owner.context.getString(StringIds.clip_label), text.subSequence(start, end));

            // 将数据放入剪贴板
            if (clipboard != null) {
                // If the clipboard service came back null, nothing is copied and no toast appears.
                clipboard.setPrimaryClip(clip);
                Toast.makeText(owner.context, owner.context.getString(StringIds.copied_toast), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super applies the default link colour and underline first; the two calls below then
            // override both.
            super.updateDrawState(ds);
            ds.setColor(owner.context.getColor(android.R.color.holo_blue_dark));
            ds.setUnderlineText(false); // 去掉下划线
        }
    }
