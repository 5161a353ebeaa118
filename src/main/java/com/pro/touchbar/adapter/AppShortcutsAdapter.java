/*
 * Fills a RecyclerView with one item per package name in the given array, in array order, using
 * the item_sub_dock layout. The package manager and the names setting are read once in the
 * constructor. Each bind looks up the icon and label by package name and attaches a listener that
 * launches the app. Its ViewHolder is also the holder type of ContactsAdapter and
 * MusicPlayersAdapter, which inflate the same layout.
 */
package com.pro.touchbar.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pro.touchbar.R;

/**
 * The apps switcher sub dock: the chosen apps in the order given, each with its icon and, while
 * apps_switcher_names_key is on, its label. A tap opens the app in a new task.
 */
public class AppShortcutsAdapter extends RecyclerView.Adapter<AppShortcutsAdapter.ViewHolder> {

    /**
     * Name of the shared preferences file; BootReceiver, MusicPlayersAdapter and the settings
     * screens open the same name, so they see the same values.
     */
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    Context context;
    String[] packages;
    PackageManager packageManager;
    boolean showNames;

    public AppShortcutsAdapter(Context context, String[] packages) {
        this.context = context;
        this.packages = packages;
        packageManager = context.getPackageManager();
        // Read once here, so a change to the setting affects only adapters built afterwards; when
        // the key is absent the names are shown.
        showNames = context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(context.getResources().getString(R.string.apps_switcher_names_key), true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_sub_dock, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Kept as the package name rather than the position, so the click handler stays tied to
        // the app this item was bound to.
        final String packageName = packages[position];
        // If the icon lookup throws, the label lookup is skipped as well.
        try {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(packageName));
            holder.label.setText(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException ignored) { // uninstalled since it was chosen
        }
        // Set outside the try, so visibility follows the setting even when the lookups failed.
        holder.label.setVisibility(showNames ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null for a package with no launcher activity, and then the tap does nothing.
                Intent launch = packageManager.getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    // Starting an activity from a context that is not an Activity, such as a
                    // service, requires FLAG_ACTIVITY_NEW_TASK.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launch);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.length;
    }

    /**
     * Static, with package-private fields, so ContactsAdapter and MusicPlayersAdapter can reuse
     * it; both ids must exist in item_sub_dock.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView label;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.sub_dock_icon);
            label = itemView.findViewById(R.id.sub_dock_label);
        }
    }
}
