/*
 * Settings screen that toggles TouchBarService, opens the system usage-access settings, edits a
 * blacklist of launcher apps and opens the per-app dock screen. onCreate lists every launcher
 * activity and sorts it by label. It then fills two parallel arrays with labels and package names,
 * and ticks the entries whose package is already in the saved blacklist. The multi-choice dialog
 * edits the tick array and the in-memory set together. Done writes that set to the
 * "TouchBarPreference" file and restarts the service.
 */
package com.pro.touchbar.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pro.touchbar.R;
import com.pro.touchbar.custom.CardLayout;
import com.pro.touchbar.service.TouchBarService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityAppDetector extends AppCompatActivity {

    ImageButton back;
    ImageButton refresh;
    Intent startTouchBarService;
    CardLayout appDetectorCard;
    CardLayout blacklistCard;
    CardLayout dockPerAppCard;
    /**
     * Index i matches entries[i] and entryValues[i]; the dialog is given this same array, so its
     * ticks persist between openings of the dialog.
     */
    boolean[] entryChecks; // used to display blacklist;
    /**
     * Holds package names, not labels; it is mutated by the dialog and written whole on Done.
     */
    Set<String> blacklist; // save blacklist in type of set
    List<ResolveInfo> pkgAppsList;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    CharSequence[] entries; // entries of blacklist dialog (human)
    PackageManager pm;
    CharSequence[] entryValues; // entries of blacklist dialog (package name)
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detector);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One Intent serves start, stop and restart, so every call targets the same service
        // component.
        startTouchBarService = new Intent(ActivityAppDetector.this, TouchBarService.class);

        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the service's real state rather than the icon; the icon shows
                // the action the next tap will perform.
                if (isMyServiceRunning(TouchBarService.class)) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        // Must run after refresh is assigned, because it sets that button's image.
        setDrawable(); //check for set the correct image of refresh button

        // The editor and the reader use the same preferences file, so the values written here are
        // what preferences returns.
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);

        appDetectorCard = findViewById(R.id.app_detector_card);
        appDetectorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            }
        });

        int index = 0;
        Intent main = new Intent(Intent.ACTION_MAIN, null);  // get intent for launch app
        main.addCategory(Intent.CATEGORY_LAUNCHER);  // get intent for launch app
        pm = getPackageManager();
        // Returns one ResolveInfo per launcher activity, so a package with two launcher activities
        // appears twice with the same package name.
        pkgAppsList = getPackageManager().queryIntentActivities(main, 0);  // get all app with flag 0
        // Sized before the sort; sorting reorders the list but does not change its length.
        entries = new CharSequence[pkgAppsList.size()];
        entryValues = new CharSequence[pkgAppsList.size()];

        // Must come before the fill loop so labels and package names are written in the same
        // sorted order.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));  // sort app for name

        for (ResolveInfo app : pkgAppsList) {
            entries[index] = app.loadLabel(getPackageManager());
            entryValues[index] = app.activityInfo.packageName; // get the name package of app
            index++;
        }

        entryChecks = new boolean[entries.length];  // checked state of each app in the dialog
        // The saved blacklist is loaded, so its apps show ticked and stay on the next Done.
        blacklist = new HashSet<>(preferences.getStringSet(getResources().getString(R.string.blacklist_key), new HashSet<String>()));
        for (int i = 0; i < entries.length; i++) {
            // Example: if the saved set holds only the package at index 3, then only
            // entryChecks[3] is true and that app opens ticked.
            entryChecks[i] = blacklist.contains(entryValues[i].toString());
        }
        blacklistCard = findViewById(R.id.blacklist_card);
        blacklistCard.setOnClickListener(new View.OnClickListener() { // set blacklist
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAppDetector.this); // create dialog
                builder.setTitle(getResources().getString(R.string.blacklist));
                // Ticks change the in-memory set at once; closing the dialog without Done keeps
                // them in memory, so they show on the next opening and are saved by a later Done.
                builder.setMultiChoiceItems(entries, entryChecks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        entryChecks[which] = isChecked; // set change check
                        if (isChecked) {
                            blacklist.add(entryValues[which].toString()); // add to blacklist package name selected
                        } else {
                            blacklist.remove(entryValues[which].toString());
                        }
                    }
                });
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putStringSet(getResources().getString(R.string.blacklist_key), blacklist);
                        editor.apply(); // save blacklist to shared preferences
                        // The service is stopped and then started, so it ends up running even if
                        // it was stopped before Done.
                        restartTouchBar(); // cause change setting required the restart of touch bar
                    }
                });
                builder.create().show(); // show blacklist
            }
        });

        dockPerAppCard = findViewById(R.id.dock_per_app_card);
        dockPerAppCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityAppDetector.this, ActivityDockPerApp.class));
            }
        });

    }

    /**
     * Matches each running service by fully qualified class name and returns on the first hit; no
     * match yields false.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows ic_stop while the service runs and ic_start otherwise, matching what a tap on refresh
     * will do.
     */
    public void setDrawable() {
        if (isMyServiceRunning(TouchBarService.class)) {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
        }
    }

    /**
     * Stop comes first so the following start creates the service anew with the current
     * preferences.
     */
    public void restartTouchBar() { // restart service of touchbar
        stopService(startTouchBarService); // stop service
        startService(startTouchBarService); // start service
    }

    /**
     * Only delegates to the default behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
