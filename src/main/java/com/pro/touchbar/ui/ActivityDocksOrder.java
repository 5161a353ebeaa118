/*
 * Keeps two parallel arrays of six dock keys and their display names in the same order: keys are
 * stored, names are shown. onCreate wires each place card through setPlace, loads each dock's
 * shown flag into dockChecks, and connects the shown docks card to a multi-choice dialog. Each
 * saved change is followed by showDock or showShownDocks to refresh the card text, and by
 * restartTouchBar. That needs setBackAndRefresh to have run first, because it creates the service
 * intent.
 */
package com.pro.touchbar.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pro.touchbar.R;
import com.pro.touchbar.custom.CardLayout;

/**
 * Sets which dock stands in each of the six places of the touch bar (preference keys "0" to "5")
 * and which docks are shown ("dock name" + "_visibility"). TouchBarService reads both when it is
 * built, so every change restarts it.
 */
public class ActivityDocksOrder extends ActivitySubScreen {

    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    /**
     * Six place cards; index i here, in dockKeys and in dockNames must refer to the same place,
     * since the loop below indexes all three with the same i.
     */
    final int[] placeIds = {R.id.place_1, R.id.place_2, R.id.place_3, R.id.place_4, R.id.place_5, R.id.place_6};
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String[] dockKeys; // dock names as TouchBarService reads them, in default order
    String[] dockNames; // the same docks for a person
    boolean[] dockChecks; // shown state of each dock
    CardLayout shownDocksCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docks_order);

        setBackAndRefresh();

        // The editor and the reader come from the same file, so values written with apply are
        // visible through preferences at once.
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);

        dockKeys = new String[]{getResources().getString(R.string.first_buttons_dock_key),
                getResources().getString(R.string.second_buttons_dock_key),
                getResources().getString(R.string.third_buttons_dock_key),
                getResources().getString(R.string.music_key),
                getResources().getString(R.string.widget_key),
                getResources().getString(R.string.app_detector_key)};
        dockNames = new String[]{getResources().getString(R.string.first_buttons_dock),
                getResources().getString(R.string.second_buttons_dock),
                getResources().getString(R.string.third_buttons_dock),
                getResources().getString(R.string.music),
                getResources().getString(R.string.widget),
                getResources().getString(R.string.app_detector)};

        // Place i is stored under the key "i", so the third card uses "2", and its default is
        // dockKeys[i]; with nothing saved, the order is the arrays' order.
        for (int i = 0; i < placeIds.length; i++) {
            setPlace(findViewById(placeIds[i]), String.valueOf(i), dockKeys[i]);
        }

        dockChecks = new boolean[dockKeys.length];
        for (int i = 0; i < dockKeys.length; i++) {
            // An absent flag counts as shown, so all six docks are shown until the user saves.
            dockChecks[i] = preferences.getBoolean(dockKeys[i] + "_visibility", true);
        }
        shownDocksCard = findViewById(R.id.shown_docks_card);
        showShownDocks();
        shownDocksCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDocksOrder.this);
                builder.setTitle(getResources().getString(R.string.docks_title));
                // Passing dockChecks opens the dialog with the current states, and each tick
                // writes into this array; preferences change only when Done is pressed.
                builder.setMultiChoiceItems(dockNames, dockChecks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        dockChecks[which] = isChecked;
                    }
                });
                builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes all six flags, changed or not, each under its dock key +
                        // "_visibility", such as the music_key string + "_visibility".
                        for (int i = 0; i < dockKeys.length; i++) {
                            editor.putBoolean(dockKeys[i] + "_visibility", dockChecks[i]);
                        }
                        editor.apply();
                        showShownDocks();
                        restartTouchBar();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * The card shows the dock stored under key (or the default one) and lets the user choose
     * another of the six.
     */
    public void setPlace(final CardLayout card, final String key, String defaultDock) {
        showDock(card, preferences.getString(key, defaultDock));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDocksOrder.this);
                builder.setTitle(((TextView) card.findViewById(R.id.title)).getText());
                builder.setItems(dockNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the key, not the display name; showDock maps it back to the name.
                        editor.putString(key, dockKeys[which]);
                        editor.apply();
                        showDock(card, dockKeys[which]);
                        restartTouchBar();
                    }
                });
                builder.create().show();
            }
        });
    }

    private void showDock(CardLayout card, String dock) {
        // A linear search for the stored key; a value not found in dockKeys leaves the description
        // as it was.
        for (int i = 0; i < dockKeys.length; i++) {
            if (dockKeys[i].equals(dock)) {
                ((TextView) card.findViewById(R.id.description)).setText(dockNames[i]);
            }
        }
    }

    private void showShownDocks() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < dockNames.length; i++) {
            if (dockChecks[i]) {
                // Adds ", " before every name except the first. With only the first and fourth
                // checked, the text is the first dock's name, ", ", then the music dock's name.
                // With none checked, the description becomes empty.
                shown.append(shown.length() > 0 ? ", " : "").append(dockNames[i]);
            }
        }
        ((TextView) shownDocksCard.findViewById(R.id.description)).setText(shown);
    }
}
