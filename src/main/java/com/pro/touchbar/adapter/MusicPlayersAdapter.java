/*
 * Lists media player apps with their icons and labels. A tap stores the chosen package under
 * music_player_key and restarts TouchBarService. labels and packages are parallel arrays: item i
 * shows labels[i] and stores packages[i]. The count comes from packages, so labels must be at
 * least as long.
 */
package com.pro.touchbar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pro.touchbar.R;
import com.pro.touchbar.service.TouchBarService;

/**
 * The music players sub dock: the apps that take media buttons, labels and packages paired by
 * index. A tap saves that package as the player of the music dock and restarts the touch bar,
 * which reads it when it is built.
 */
public class MusicPlayersAdapter extends RecyclerView.Adapter<AppShortcutsAdapter.ViewHolder> {

    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    Context context;
    CharSequence[] labels;
    CharSequence[] packages;

    public MusicPlayersAdapter(Context context, CharSequence[] labels, CharSequence[] packages) {
        this.context = context;
        this.labels = labels;
        this.packages = packages;
    }

    @Override
    public AppShortcutsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppShortcutsAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sub_dock, parent, false));
    }

    @Override
    public void onBindViewHolder(AppShortcutsAdapter.ViewHolder holder, int position) {
        final String packageName = packages[position].toString();
        try {
            // A package that is not found leaves the icon unset; the label still comes from
            // labels.
            holder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        holder.label.setText(labels[position]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE).edit();
                editor.putString(context.getResources().getString(R.string.music_player_key), packageName);
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so the service started next in the same process reads the new player.
                editor.apply();
                Intent startTouchBarService = new Intent(context, TouchBarService.class);
                // Stopping before starting makes the service be created again; startService alone
                // on a running service delivers a new start command without rebuilding it.
                context.stopService(startTouchBarService);
                context.startService(startTouchBarService);
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.length;
    }
}
