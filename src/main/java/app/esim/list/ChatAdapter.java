/*
 * Renders one chat thread in a RecyclerView. Each SmsEntity in messages becomes a bubble with a
 * timestamp, and its text gets link spans plus tap-to-copy spans for 4 to 6 digit numbers. Side,
 * background and margins follow isReceived, and sent messages also get a status line with an
 * optional retry button. Callers fill messages themselves, while updateStatus changes one
 * message's sendStatus in place and rebinds it. Retry taps and the custom selection-menu item are
 * passed out through retryListener and actionListener, and both are read at the moment of the tap.
 */
package app.esim.list;

import res.Drawables;
import res.LayoutRes;
import res.StringIds;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.store.room.SmsEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.content.ContextCompat;

/**
 * Raw adapter type, so onBindViewHolder casts each holder to ChatViewHolder, which
 * onCreateViewHolder always creates.
 */
public final class ChatAdapter extends RecyclerView.Adapter {

    // 回调接口
    public OnRetryListener retryListener;

    // 长按动作回调接口
    public OnMenuActionListener actionListener;


    public final Context context;

    /**
     * Callers own and change this list. Every index given to onBindViewHolder or found by
     * updateStatus refers to it, so each change needs the matching notify call.
     */
    public final ArrayList<SmsEntity> messages;


    public ChatAdapter(Context context) {
        this.context = context;
        this.messages = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        ChatViewHolder holder = (ChatViewHolder) viewHolder;

        SmsEntity message = messages.get(index);

        TextView tv = holder.messageView;
        String text = message.content;
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        // 4~6 位数字（如验证码）点击可复制
        Pattern codePattern = Pattern.compile("\\b\\d{4,6}\\b");
        // Word boundaries keep longer runs out. In "code 123456" the six digits match, while
        // "1234567" gives no match because no 4 to 6 digit slice of it has a boundary on both
        // sides.
        Matcher matcher = codePattern.matcher(spannable);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            CopyableSpan clickableSpan = new CopyableSpan(this, spannable, start, end);
            // Each match gets its own span holding its offsets, so a tap copies just that number.
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text inserted at its edges.
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        tv.setText(spannable);
        // Without LinkMovementMethod the TextView would not route taps to clickable spans, so
        // neither the links nor the copy spans would react.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        // 设置时间文本
        holder.timeView.setText((new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.ENGLISH))
                .format(new Date(message.timestamp)));

        // 绑定选中处理
        holder.messageView.setCustomSelectionActionModeCallback(
                new SelectionCallback(this, message)
        );

        // setMargins takes pixels. Received bubbles get 24 on the left and 46 on the right, sent
        // bubbles the reverse, and the top and bottom margins already in the layout are kept.
        LinearLayout.LayoutParams bubbleLayoutLayoutParams = null;
        // 根据 sent/received 设置样式
        if (message.isReceived) {
            // 【收到消息】：内容靠左
            holder.alignContainer.setGravity(Gravity.START);
            holder.messageView.setBackgroundResource(Drawables.bubble_received);
            bubbleLayoutLayoutParams = (LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();
            bubbleLayoutLayoutParams.setMargins(
                    24, bubbleLayoutLayoutParams.topMargin,
                    46,  bubbleLayoutLayoutParams.bottomMargin
            );
        } else {
            // 【发出消息】：内容靠右
            holder.alignContainer.setGravity(Gravity.END);
            holder.messageView.setBackgroundResource(Drawables.bubble_sent);
            bubbleLayoutLayoutParams = (LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();
            bubbleLayoutLayoutParams.setMargins(
                    46, bubbleLayoutLayoutParams.topMargin,
                    24, bubbleLayoutLayoutParams.bottomMargin
            );
        }

        // Setting the params back makes the view lay out again with the new margins; a recycled
        // holder reuses the same params object.
        holder.bubbleLayout.setLayoutParams(bubbleLayoutLayoutParams);

        // findViewById returns null when the inflated layout lacks an id, so the status and retry
        // views are optional here.
        if (holder.statusView != null) {
            if (!message.isReceived) {
                // 发送消息：显示状态
                holder.statusView.setVisibility(View.VISIBLE);
                int color = ContextCompat.getColor(context, android.R.color.darker_gray);
                holder.statusView.setTextColor(color);

                // 重发按钮初始隐藏
                if (holder.retryView != null) {
                    // Holders are recycled, so a row that last showed a failed message must lose
                    // its retry button and listener before the new status is applied.
                    holder.retryView.setVisibility(View.GONE);
                    holder.retryView.setOnClickListener(null);
                }

                // 0 sending, 1 sent, 2 failed, 3 timed out; 2 and 3 also show retry. Any other
                // value hides the status.
                switch (message.sendStatus) {
                    case 0:
                        holder.statusView.setText(StringIds.status_sending);
                        break;
                    case 1:
                        holder.statusView.setText(StringIds.status_sent);
                        break;
                    case 2:
                        holder.statusView.setText(StringIds.status_failed);
                        // 显示重发按钮
                        showRetryButton(holder, message);
                        break;
                    case 3:
                        holder.statusView.setText(StringIds.status_delivered);
                        showRetryButton(holder, message);
                        break;
                    default:
                        // 未知状态：不显示
                        holder.statusView.setText("");
                        // GONE rather than INVISIBLE, so an unknown status leaves no blank line
                        // under the bubble.
                        holder.statusView.setVisibility(View.GONE);
                        break;
                }

            } else {
                // 接收消息：隐藏状态
                holder.statusView.setVisibility(View.GONE);
                if (holder.retryView != null) {
                    // Received rows clear the retry button too, since the recycled holder may last
                    // have shown a failed sent message.
                    holder.retryView.setVisibility(View.GONE);
                    holder.retryView.setOnClickListener(null);
                }
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's own context, not the parent's. attachToRoot is false because
        // RecyclerView attaches the row itself.
        View view = LayoutInflater.from(this.context)
                .inflate(LayoutRes.item_chat, parent, false);
        return new ChatViewHolder(view);

    }

    /**
     * 根据 ID 更新某条消息的状态
     */
    public void updateStatus(long id, int newStatus) {
        // Linear search by id. Only the first match is changed and rebound, and an unknown id
        // changes nothing.
        for (int i = 0; i < messages.size(); i++) {
            long idItem = messages.get(i).id;
            if (idItem == id) {
                messages.get(i).sendStatus = newStatus;
                // notifyItemChanged makes RecyclerView rebind this row, which redraws the status
                // text and retry button from the new value.
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * 显示重发按钮并绑定点击事件
     */
    public void showRetryButton(ChatViewHolder holder, SmsEntity item) {
        // Does nothing for layouts without a retry view.
        if (holder.retryView == null) return;
        holder.retryView.setVisibility(View.VISIBLE);
        holder.retryView.setText(StringIds.retry);
        int red  = ContextCompat.getColor(context, android.R.color.holo_red_light);
        holder.retryView.setTextColor(red);

        // The lambda captures this item, so each bind that shows the button installs a fresh
        // listener for the message now in the row.
        holder.retryView.setOnClickListener(v -> {
            if (retryListener != null) {
                retryListener.onRetry(item);
            }
        });
    }
}
