/*
 * Settings screen for twelve dock buttons in three docks, plus the apps-switcher app list and a
 * switch that shows or hides app names. onCreate reads each button's action string from the
 * "TouchBarPreference" file, falling back to a default, and shows the matching icon. setButton
 * then attaches a picker that stores a new action, updates the icon, may request runtime
 * permissions and restarts TouchBarService. The apps-switcher list is built the same way as a
 * launcher-app multi-choice dialog backed by a string set. Permission results come back through
 * onRequestPermissionsResult and only set in-memory flags.
 */
package com.pro.touchbar.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import com.pro.touchbar.R;
import com.pro.touchbar.custom.ButtonLayout;
import com.pro.touchbar.custom.CardLayout;
import com.pro.touchbar.service.TouchBarService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityButtonsDocks extends AppCompatActivity {

    Intent startTouchBarService;
    ImageButton back;
    ImageButton refresh;
    /**
     * Dock one, two and three buttons map to the primary, secondary and terziary preference keys,
     * four buttons each.
     */
    ButtonLayout firstDock1Button, firstDock2Button, firstDock3Button, firstDock4Button,
            secondDock1Button, secondDock2Button, secondDock3Button, secondDock4Button,
            thirdDock1Button, thirdDock2Button, thirdDock3Button, thirdDock4Button;
    Switch enableNamesApps;
    CardLayout appsSwitcherCard;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Action values read once in onCreate and used only for the first icons; a later pick writes
     * the preference and the icon directly and leaves these fields unchanged.
     */
    String primaryOne, primaryTwo, primaryThree, primaryFour,
            secondaryOne, secondaryTwo, secondaryThree, secondaryFour,
            terziaryOne, terziaryTwo, terziaryThree, terziaryFour;

    /**
     * Package names chosen for the apps switcher; a copy of the stored set that the dialog edits.
     */
    Set<String> appsSwitcherApps;
    CharSequence[] entries;
    CharSequence[] entryValues;
    boolean[] entryChecks;
    List<ResolveInfo> pkgAppsList;
    boolean enableNamesAppsBoolean;
    PackageManager pm;
    /**
     * These flags start false in every new instance and are set only in
     * onRequestPermissionsResult, so picking flashlight or phone in a fresh activity issues the
     * request again.
     */
    boolean permissionGrantedFlashlight;
    boolean permissionGrantedContacts;
    boolean permissionGrantedCall;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buttons_docks);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startTouchBarService = new Intent(this, TouchBarService.class);

        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyServiceRunning(TouchBarService.class)) { // if service is running...
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start)); // set action data to: start ...
                    stopService(startTouchBarService); // stop tocuhbar service ...
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop)); // set action to: stop ...
                    startService(startTouchBarService); // start touchbar service
                }
            }
        });
        setDrawable(); //check for set the correct image of refresh button

        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);
        // Example: with nothing stored, the first dock shows brightness, media, ringtone and
        // google, in that order.
        primaryOne = preferences.getString(getResources().getString(R.string.primary_one_key), "brightness");
        primaryTwo = preferences.getString(getResources().getString(R.string.primary_two_key), "media");
        primaryThree = preferences.getString(getResources().getString(R.string.primary_three_key), "ringtone");
        primaryFour = preferences.getString(getResources().getString(R.string.primary_four_key), "google");

        secondaryOne = preferences.getString(getResources().getString(R.string.secondary_one_key), "wifi");
        secondaryTwo = preferences.getString(getResources().getString(R.string.secondary_two_key), "data");
        secondaryThree = preferences.getString(getResources().getString(R.string.secondary_three_key), "airplane");
        secondaryFour = preferences.getString(getResources().getString(R.string.secondary_four_key), "bluetooth");

        terziaryOne = preferences.getString(getResources().getString(R.string.terziary_one_key), "appsSwitcher");
        terziaryTwo = preferences.getString(getResources().getString(R.string.terziary_two_key), "whatsapp");
        terziaryThree = preferences.getString(getResources().getString(R.string.terziary_three_key), "rotation");
        terziaryFour = preferences.getString(getResources().getString(R.string.terziary_four_key), "camera");

        firstDock1Button = findViewById(R.id.first_dock_1_button);
        // Each button receives its own preference key, and the picker writes to that key; the icon
        // shown comes from the value read above.
        setButton(firstDock1Button, getResources().getString(R.string.primary_one_key));
        setDrawable(firstDock1Button, primaryOne);

        firstDock2Button = findViewById(R.id.first_dock_2_button);
        setButton(firstDock2Button, getResources().getString(R.string.primary_two_key));
        setDrawable(firstDock2Button, primaryTwo);

        firstDock3Button = findViewById(R.id.first_dock_3_button);
        setButton(firstDock3Button, getResources().getString(R.string.primary_three_key));
        setDrawable(firstDock3Button, primaryThree);

        firstDock4Button = findViewById(R.id.first_dock_4_button);
        setButton(firstDock4Button, getResources().getString(R.string.primary_four_key));
        setDrawable(firstDock4Button, primaryFour);

        secondDock1Button = findViewById(R.id.second_dock_1_button);
        setButton(secondDock1Button, getResources().getString(R.string.secondary_one_key));
        setDrawable(secondDock1Button, secondaryOne);

        secondDock2Button = findViewById(R.id.second_dock_2_button);
        setButton(secondDock2Button, getResources().getString(R.string.secondary_two_key));
        setDrawable(secondDock2Button, secondaryTwo);

        secondDock3Button = findViewById(R.id.second_dock_3_button);
        setButton(secondDock3Button, getResources().getString(R.string.secondary_three_key));
        setDrawable(secondDock3Button, secondaryThree);

        secondDock4Button = findViewById(R.id.second_dock_4_button);
        setButton(secondDock4Button, getResources().getString(R.string.secondary_four_key));
        setDrawable(secondDock4Button, secondaryFour);

        thirdDock1Button = findViewById(R.id.third_dock_1_button);
        setButton(thirdDock1Button, getResources().getString(R.string.terziary_one_key));
        setDrawable(thirdDock1Button, terziaryOne);

        thirdDock2Button = findViewById(R.id.third_dock_2_button);
        setButton(thirdDock2Button, getResources().getString(R.string.terziary_two_key));
        setDrawable(thirdDock2Button, terziaryTwo);

        thirdDock3Button = findViewById(R.id.third_dock_3_button);
        setButton(thirdDock3Button, getResources().getString(R.string.terziary_three_key));
        setDrawable(thirdDock3Button, terziaryThree);

        thirdDock4Button = findViewById(R.id.third_dock_4_button);
        setButton(thirdDock4Button, getResources().getString(R.string.terziary_four_key));
        setDrawable(thirdDock4Button, terziaryFour);

        int index = 0;
        Intent main = new Intent(Intent.ACTION_MAIN, null);  // get intent for launch app
        main.addCategory(Intent.CATEGORY_LAUNCHER);  // get intent for launch app
        pm = getPackageManager();
        // Returns one ResolveInfo per launcher activity, so a package with several launcher
        // activities is listed several times under one package name.
        pkgAppsList = getPackageManager().queryIntentActivities(main, 0);  // get all app with flag 0
        entries = new CharSequence[pkgAppsList.size()];
        entryValues = new CharSequence[pkgAppsList.size()];

        // Sorting must precede the fill loop so entries and entryValues line up by index.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));  // sort app for name

        for (ResolveInfo app : pkgAppsList) {
            entries[index] = app.loadLabel(getPackageManager());
            entryValues[index] = app.activityInfo.packageName; // get the name package of app
            index++;
        }

        // Holds one tick per listed app; the dialog is given this array and changes it.
        entryChecks = new boolean[entries.length];  // checked state of each app in the dialog
        // The saved apps are loaded, so they show ticked and stay on the next Done.
        appsSwitcherApps = new HashSet<>(preferences.getStringSet(getResources().getString(R.string.apps_switcher_key), new HashSet<String>()));
        for (int i = 0; i < entries.length; i++) {
            // Ticks each listed app whose package name is in the stored set, so it appears
            // selected when the dialog opens.
            entryChecks[i] = appsSwitcherApps.contains(entryValues[i].toString());
        }
        appsSwitcherCard = findViewById(R.id.apps_switcher_card);
        appsSwitcherCard.setOnClickListener(new View.OnClickListener() { // set apps of apps switcher
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityButtonsDocks.this); // create dialog
                builder.setTitle(getResources().getString(R.string.apps_switcher_option));
                // Ticking or unticking updates both the array and the set at once; if the dialog
                // closes without Done, the changes stay in memory until a later Done saves them.
                builder.setMultiChoiceItems(entries, entryChecks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        entryChecks[which] = isChecked; // set change check
                        if (isChecked) {
                            appsSwitcherApps.add(entryValues[which].toString()); // add package name selected
                        } else {
                            appsSwitcherApps.remove(entryValues[which].toString());
                        }
                    }
                });
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the button picker, saving this list does not restart the service.
                        editor.putStringSet(getResources().getString(R.string.apps_switcher_key), appsSwitcherApps);
                        editor.apply(); // save apps switcher apps to shared preferences

                    }
                });
                builder.create().show(); // show apps switcher dialog
            }
        });

        enableNamesApps = findViewById(R.id.enable_names_apps);
        // The listener is attached before setChecked runs; when the stored value differs from the
        // switch's initial state, setChecked fires it and writes the same value back.
        enableNamesApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(getResources().getString(R.string.apps_switcher_names_key), isChecked);
                editor.apply();
            }
        });
        // set status from preferences (if not exist = on)
        enableNamesAppsBoolean = preferences.getBoolean(getResources().getString(R.string.apps_switcher_names_key), true);
        enableNamesApps.setChecked(enableNamesAppsBoolean);

    }

    /**
     * Matches running services by fully qualified class name; it returns true on the first match
     * and false if none match.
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
     * The icon shows the next action: ic_stop while the service runs and ic_start otherwise.
     */
    public void setDrawable() {
        if (isMyServiceRunning(TouchBarService.class)) { // if service is running
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop)); // sets button action
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start)); // sets button action
        }
    }

    /**
     * Each tap builds a new list dialog. The chosen index selects from button_values, so that
     * array must match button_entries in order and length. Example: picking the third label stores
     * the third value under this button's key.
     */
    public void setButton(final ButtonLayout button, final String key) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ActivityButtonsDocks.this);
                final String[] buttonEntries = getResources().getStringArray(R.array.button_entries);
                final CharSequence[] buttonValues = getResources().getStringArray(R.array.button_values);
                builder.setItems(buttonEntries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is the action string, which setDrawable maps to an icon
                        // and onCreate reads back on the next launch.
                        editor.putString(key, buttonValues[which].toString());
                        editor.apply();
                        setDrawable(button, buttonValues[which].toString());
                        // Flashlight asks for CAMERA under request code 1. Phone makes two
                        // separate requests: READ_CONTACTS under code 2 and CALL_PHONE under code
                        // 3. Other actions request nothing.
                        if (buttonValues[which].equals("flashlight")) {
                            if (!permissionGrantedFlashlight) {
                                ActivityCompat.requestPermissions(ActivityButtonsDocks.this, new String[]{Manifest.permission.CAMERA}, 1);
                            }
                        } else if (buttonValues[which].equals("phone")) {
                            if (!permissionGrantedContacts) {
                                ActivityCompat.requestPermissions(ActivityButtonsDocks.this, new String[]{Manifest.permission.READ_CONTACTS}, 2);
                            }
                            if (!permissionGrantedCall) {
                                ActivityCompat.requestPermissions(ActivityButtonsDocks.this, new String[]{Manifest.permission.CALL_PHONE}, 3);
                            }
                        }
                        // The restart runs as soon as the requests are issued, without waiting for
                        // their results. It also starts the service if it was stopped.
                        restartTouchBar(); // restart service after user set new property to a button
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Maps an action string to its icon. A string with no case leaves the button's current icon
     * unchanged, and a null key would throw when the switch runs.
     */
    public void setDrawable(ButtonLayout button, String key) {
        switch (key) { // this method set the correct icon for all button place on activity
            case "brightness":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                break;
            case "media":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_volume));
                break;
            case "ringtone":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_ring));
                break;
            case "camera":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_camera));
                break;
            case "phone":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_phone));
                break;
            case "flashlight":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_flashlight_on));
                break;
            case "whatsapp":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
                break;
            case "google":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_google));
                break;
            case "appsSwitcher":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
                break;
            case "bluetooth":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_bluetooth));
                break;
            case "data":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_data_on));
                break;
            case "airplane":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_airplane));
                break;
            case "wifi":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_wifi));
                break;
            case "rotation":
                button.setDrawable(getResources().getDrawable(R.drawable.ic_rotation));
                break;
        }
    }

    public void restartTouchBar() { // restart service of touchbar
        stopService(startTouchBarService); // stop service
        startService(startTouchBarService); // start service
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // The request codes match those sent from setButton. Each request asks for one permission,
        // so only grantResults[0] is checked. An empty result or a denial leaves the flag
        // unchanged.
        switch (requestCode) {
            case 1: { // permission flashlight
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGrantedFlashlight = true;
                }
                break;
            }

            case 2: { // permission contacts
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGrantedContacts = true;
                }
                break;
            }

            // The last case has no break, so control simply leaves the switch.
            case 3: { // permission phone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGrantedCall = true;
                }
            }
        }
    }

    /**
     * Only delegates to the default behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
