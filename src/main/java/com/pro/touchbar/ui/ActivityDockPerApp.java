/*
 * Fills two parallel arrays with launcher app labels and package names sorted by display name, and
 * a list of the six dock display names. Tapping the card opens a dialog of apps. The chosen app
 * leads to a second dialog of docks, and that choice is saved and shown in the card's description.
 * Both dialogs are built anew on each tap, while the arrays are filled once in onCreate.
 */
package com.pro.touchbar.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pro.touchbar.R;
import com.pro.touchbar.custom.CardLayout;

import java.util.Collections;
import java.util.List;

/**
 * Picks a launcher app and the dock that the touch bar scrolls to while that app is in front. The
 * choice is saved as "app label@page tag" under dock_per_app_key + the app's package name, which
 * the app detector dock reads on each update.
 */
public class ActivityDockPerApp extends ActivitySubScreen {

    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    /**
     * One editor kept for the activity's lifetime; each save calls apply on it.
     */
    SharedPreferences.Editor editor;
    CardLayout chooseAppCard;
    List<ResolveInfo> pkgAppsList;
    PackageManager pm;
    CharSequence[] entries; // labels of the launcher apps
    CharSequence[] entryValues; // their package names
    String[] dockTags; // tags of the dock pages

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dock_per_app);

        setBackAndRefresh();

        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();

        int index = 0;
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm = getPackageManager();
        // An app with several launcher activities yields several entries with the same package
        // name, and they all map to one preference key.
        pkgAppsList = pm.queryIntentActivities(main, 0);
        entries = new CharSequence[pkgAppsList.size()];
        entryValues = new CharSequence[pkgAppsList.size()];
        // Sorting must come before the loop so that entries and entryValues are filled in the same
        // alphabetical order and index i of one matches index i of the other.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo app : pkgAppsList) {
            entries[index] = app.loadLabel(pm);
            entryValues[index] = app.activityInfo.packageName;
            index++;
        }

        // Display names, not preference keys, so the part saved after "@" is a display string such
        // as the music dock's name rather than music_key.
        dockTags = new String[]{getResources().getString(R.string.first_buttons_dock),
                getResources().getString(R.string.second_buttons_dock),
                getResources().getString(R.string.third_buttons_dock),
                getResources().getString(R.string.music),
                getResources().getString(R.string.widget),
                getResources().getString(R.string.app_detector)};

        chooseAppCard = findViewById(R.id.choose_app_card);
        chooseAppCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDockPerApp.this);
                builder.setTitle(getResources().getString(R.string.dock_per_app));
                builder.setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes both arrays, so the label and package passed on belong to
                        // the same app.
                        chooseDock(entries[which].toString(), entryValues[which].toString());
                    }
                });
                builder.create().show();
            }
        });
    }

    private void chooseDock(final String label, final String packageName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDockPerApp.this);
        builder.setTitle(label);
        builder.setItems(dockTags, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The key is the dock_per_app_key string followed by the package name, for example
                // that string + "com.example.clock". For the label Clock and the music dock, the
                // value is "Clock@" + the music dock's name. A later choice for the same app
                // replaces it.
                editor.putString(getResources().getString(R.string.dock_per_app_key) + packageName, label + "@" + dockTags[which]);
                editor.apply();
                ((TextView) chooseAppCard.findViewById(R.id.description)).setText(label + ": " + dockTags[which]);
            }
        });
        builder.create().show();
    }
}
