/*
 * Shows each given name with the phone icon, in array order, reusing AppShortcutsAdapter's holder
 * and item layout. A click runs call, which looks the name up in the contacts provider and starts
 * a call to the number it finds.
 */
package com.pro.touchbar.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pro.touchbar.R;

/**
 * The favourite contacts sub dock: one item a starred contact's display name. A tap calls the
 * first phone number stored under that name.
 */
public class ContactsAdapter extends RecyclerView.Adapter<AppShortcutsAdapter.ViewHolder> {

    Context context;
    CharSequence[] names;

    public ContactsAdapter(Context context, CharSequence[] names) {
        this.context = context;
        this.names = names;
    }

    @Override
    public AppShortcutsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppShortcutsAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sub_dock, parent, false));
    }

    @Override
    public void onBindViewHolder(AppShortcutsAdapter.ViewHolder holder, int position) {
        // Converted to a String at bind time, so the click handler captures a fixed value for this
        // item.
        final String name = names[position].toString();
        holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phone));
        holder.label.setText(name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    private void call(String name) {
        // Matches the display name exactly and asks only for the number column; with no sort order
        // given, if several numbers share the name, which row comes first is up to the provider.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);
        // query returns null when the provider cannot be reached, and then the tap does nothing.
        if (cursor == null) {
            return;
        }
        // No matching row, for example a contact renamed since the list was built, means no call.
        if (cursor.moveToFirst()) {
            // ACTION_CALL places the call without showing a dialer and needs the CALL_PHONE
            // permission.
            Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cursor.getString(0)));
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(call);
        }
        cursor.close();
    }
}
