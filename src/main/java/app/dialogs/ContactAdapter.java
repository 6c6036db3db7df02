/*
 * Adapts a list of Contact objects into picker rows inflated from item_contact. It sets each row's
 * title, subtitle and divider, and passes a tapped row's Contact to a ContactSelectListener. The
 * list is held untyped, so every element must be a Contact for binding to succeed.
 */
package app.dialogs;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class ContactAdapter extends RecyclerView.Adapter<OptionViewHolder>
{
    /**
     * Read for the item count and at each bind, so changes to the list must be reported to the
     * adapter.
     */
    public final List contacts;
    public final ContactSelectListener listener;

    public ContactAdapter(List contacts, ContactSelectListener listener)
    {
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final int getItemCount()
    {
        return this.contacts.size();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final void onBindViewHolder(OptionViewHolder optionViewHolder, int position)
    {
        bindContact(optionViewHolder, position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public final OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        return new OptionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(app.res.LayoutRes.item_contact, viewGroup, false));
    }

    /**
     * Rows without a name show the number as the title and hide the subtitle; named rows show the
     * name with the number below it.
     */
    public final void bindContact(OptionViewHolder optionViewHolder, int position)
    {
        Contact contact = (Contact) this.contacts.get(position);
        if (TextUtils.isEmpty(contact.name))
        {
            optionViewHolder.titleView.setText(contact.number);
            // Both branches set the subtitle's visibility because a recycled holder keeps the
            // state of the row it showed before.
            optionViewHolder.subtitleView.setVisibility(View.GONE);
        }
        else
        {
            optionViewHolder.titleView.setText(contact.name);
            optionViewHolder.subtitleView.setVisibility(View.VISIBLE);
            optionViewHolder.subtitleView.setText(contact.number);
        }
        // The last row has no divider.
        optionViewHolder.divider.setVisibility(position == this.contacts.size() - 1 ? View.GONE : View.VISIBLE);
        // The listener is read when the row is tapped, and a null listener makes taps do nothing.
        optionViewHolder.itemView.setOnClickListener(view -> {
            ContactSelectListener contactSelectListener = this.listener;
            if (contactSelectListener != null)
            {
                contactSelectListener.onContactSelected(contact);
            }
        });
    }
}
