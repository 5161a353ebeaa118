/*
 * Settings screen for the touch bar service, built as four pages (configurations, customizations,
 * docks, about) in a ViewPager that stays in step with a bottom navigation bar. Each page is
 * inflated once in onCreate and handed to the private adapter. Controls take their starting values
 * from the TouchBarPreference shared preferences and write changes back through one shared editor,
 * usually followed by restartTouchBar, which stops and starts TouchBarService. Picked colors are
 * stored as #AARRGGBB strings and the activity is recreated so every view rereads them; default
 * theme colors are read from, and saved themes written to, the Firebase Themes node. Widget
 * picking goes through an AppWidgetHost that listens between onStart and onStop, and
 * onActivityResult stores the chosen widget id.
 */
package com.pro.touchbar.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;
import com.pro.touchbar.R;
import com.pro.touchbar.ShortcutHomeScreen;
import com.pro.touchbar.adapter.Theme;
import com.pro.touchbar.custom.CardLayout;
import com.pro.touchbar.custom.ColorCard;
import com.pro.touchbar.custom.ExpandableButton;
import com.pro.touchbar.service.TouchBarService;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The activity is its own click listener so the shortcut and immersive cards share the onClick
 * switch below; every other view gets an anonymous listener.
 */
public class ActivityMain extends AppCompatActivity implements View.OnClickListener {

    Intent startTouchBarService;
    ViewPager mainScreenViewPager;
    BottomNavigationView bottomNavigationView;
    ViewPagerAdapter viewPagerAdapter;
    LayoutInflater inflater;
    AppBarLayout appBarLayout;
    CollapsingToolbarLayout collapsingToolbarLayout;
    Toolbar toolbar;
    FloatingActionButton startTouchbar;
    ImageButton refresh;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * Initial alpha and RGB values handed to each ColorPicker dialog that this screen opens.
     */
    int defaultColorR, defaultColorG, defaultColorB, defaultAlphaValue;
    /**
     * Preference values read in onCreate; the color strings are later passed to Color.parseColor,
     * so they must stay in a format it accepts, such as the #AARRGGBB strings written here.
     */
    String compactModeString, edgesColorString,
            iconsColorString, buttonsColorString, backgroundColorString, autoHideDelayProgress;
    /**
     * Name of the shared preferences file; both the reader and the editor below are opened on it,
     * so writes through the editor show up in later reads.
     */
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    FirebaseDatabase firebaseDatabase;
    EditText editThemeName;
    LinearLayout touchBarPreview;
    Button saveButton;
    ColorCard iconsColor, buttonsColor, backgroundColor;
    Theme theme;
    CardLayout themes;
    ExpandableButton themeButton1, themeButton2, themeButton3, themeButton4;
    /**
     * Snapshots of the boolean settings taken in onCreate, used only to set the initial checked
     * state before listeners are attached.
     */
    boolean enableAutoHide, edgeLeftBoolean, slideCenterBoolean, edgeRightBoolean, vibration, lockscreen, startAfterBoot;
    ImageView edgeLeft, slideCenterCustomizations, slideCenterNone, edgeRight;
    GradientDrawable edgeLeftShape, edgeRightShape;
    ColorCard edgesColor;
    View edgeLeftLayout, edgeRightLayout;
    /**
     * Width and height values here are in pixels; the width slider alone converts to density units
     * for display.
     */
    int edgeWidthProgress, edgeHeightProgress, edgeHeight;
    /**
     * Navigation bar height in pixels, or 0 when the bar is reported absent or the lookup fails.
     */
    float navBarSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // One editor is reused for every write in this class, and each put is followed by apply(),
        // which updates the in-memory values at once and saves to disk in the background.
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);

        appBarLayout = findViewById(R.id.app_bar_layout);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(getResources().getString(R.string.configurations_title));
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);

        // The same Intent serves for both startService and stopService, so stopping always targets
        // the TouchBarService component that starting created.
        startTouchBarService = new Intent(this, TouchBarService.class);

        refresh = findViewById(R.id.refresh);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Icons are swapped to show the next action: after stopping, both buttons show the
                // start icon; after starting, both show the stop icon.
                if (isMyServiceRunning(TouchBarService.class)) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });

        // Needs appBarLayout and refresh, so it must stay after both are looked up above.
        setButtonOnToolbar();

        startTouchbar = findViewById(R.id.start_touchbar);
        // setDrawable touches both refresh and startTouchbar, so it can only run once the floating
        // button has been found on the line before.
        setDrawable();
        // Same toggle as the refresh button, so whichever of the two is pressed keeps both icons
        // matching the service state.
        startTouchbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyServiceRunning(TouchBarService.class)) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });

        mainScreenViewPager = findViewById(R.id.mainscreen_viewpager);
        bottomNavigationView = findViewById(R.id.navigation);

        // The adapter starts empty; the four pages are added below and the pager is told about
        // them by notifyDataSetChanged further down.
        viewPagerAdapter = new ViewPagerAdapter();
        mainScreenViewPager.setAdapter(viewPagerAdapter);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);


        // Pages are inflated with no parent because the adapter attaches them to the pager in
        // instantiateItem.
        configurations = inflater.inflate(R.layout.activity_configurations, null);
        // Pages must be added at 0, 1, 2, 3 in that order, since ArrayList.add(index, v) throws
        // when index is past the current size and the page listener maps these positions to titles
        // and colors.
        viewPagerAdapter.addView(configurations, 0);
        shortcut = configurations.findViewById(R.id.shortcut_card);
        shortcut.setOnClickListener(this);
        immersive = configurations.findViewById(R.id.immersive_card);
        immersive.setOnClickListener(this);
        compactMode = configurations.findViewById(R.id.compact_mode_card);
        preview = compactMode.findViewById(R.id.preview);
        compactModeOptions = configurations.findViewById(R.id.compact_mode_options_card);
        noneOptions = configurations.findViewById(R.id.none_options_card);

        compactModeString = preferences.getString(getResources().getString(R.string.compact_modes_key), getResources().getString(R.string.none_key));
        // Each radio button gets a listener that saves its own key as the compact mode when it
        // becomes checked.
        setRadioButton(compactMode.getNone(), getResources().getString(R.string.none_key));
        setRadioButton(compactMode.getEnableSlideLeft(), getResources().getString(R.string.slide_left_key));
        setRadioButton(compactMode.getEnableSlideRight(), getResources().getString(R.string.slide_right_key));
        // The preview follows whichever radio button is checked at this point; if none is checked
        // the preview image is left as it is.
        if (compactMode.getNone().isChecked()) {
            preview.setImageDrawable(getResources().getDrawable(R.drawable.none));
        } else if (compactMode.getEnableSlideLeft().isChecked()) {
            preview.setImageDrawable(getResources().getDrawable(R.drawable.slide_left));
        } else if (compactMode.getEnableSlideRight().isChecked()) {
            preview.setImageDrawable(getResources().getDrawable(R.drawable.slide_right));
        }

        // Fallback edge color string used when no edge color has been saved yet.
        edgesColorString = preferences.getString(getResources().getString(R.string.edges_color_key), "#20CCCCCC");

        enableAutoHide = preferences.getBoolean(getResources().getString(R.string.auto_hide_key), false);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write the preference back or restart the service.
        compactModeOptions.getEnableAutoHide().setChecked(enableAutoHide);
        setCheckBox(compactModeOptions.getEnableAutoHide(), getResources().getString(R.string.auto_hide_key));
        autoHideDelayProgress = preferences.getString(getResources().getString(R.string.auto_hide_delay_key), getResources().getString(R.string.auto_hide_delay_default_value));
        compactModeOptions.getAutoHideDelayText().setText(autoHideDelayProgress);
        // The delay is stored as a string and parsed here; this file only ever writes it with
        // String.valueOf(progress), and SeekBar.setProgress clamps anything outside its range.
        compactModeOptions.getAutoHideDelaySeekBar().setProgress(Integer.parseInt(autoHideDelayProgress));
        compactModeOptions.getAutoHideDelaySeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                compactModeOptions.getAutoHideDelayText().setText(String.valueOf(progress));
                // Every progress step is saved straight away, including steps not made by the
                // user, while the service restart waits for onStopTrackingTouch so a drag causes a
                // single restart.
                editor.putString(getResources().getString(R.string.auto_hide_delay_key), String.valueOf(progress));
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                restartTouchBar();
            }
        });

        // The edge controls are bound only when None is the checked mode during creation;
        // otherwise the card is hidden here and setRadioButton just toggles its visibility later.
        if (compactMode.getNone().isChecked()) {
            noneOptions.setVisibility(View.VISIBLE);
            edgeLeftBoolean = preferences.getBoolean(getResources().getString(R.string.edge_left_key), false);
            // As with the other switches, the state is set before setCheckBox attaches the saving
            // listener.
            noneOptions.getEnableEdgeLeft().setChecked(edgeLeftBoolean);
            setCheckBox(noneOptions.getEnableEdgeLeft(), getResources().getString(R.string.edge_left_key));

            slideCenterBoolean = preferences.getBoolean(getResources().getString(R.string.slide_center_key), false);
            noneOptions.getEnableSlideCenter().setChecked(slideCenterBoolean);
            setCheckBox(noneOptions.getEnableSlideCenter(), getResources().getString(R.string.slide_center_key));

            edgeRightBoolean = preferences.getBoolean(getResources().getString(R.string.edge_right_key), false);
            noneOptions.getEnableEdgeRight().setChecked(edgeRightBoolean);
            setCheckBox(noneOptions.getEnableEdgeRight(), getResources().getString(R.string.edge_right_key));

            // The width is stored in pixels but the slider and label work in density units, using
            // the density truncated to an int, and at least 1. For example, at density 3.0 the
            // default is 60 px and is shown as 20; slider value 35 is stored as 105 px. With a max
            // of 100, the stored width is at most 100 times that integer density.
            edgeWidthProgress = preferences.getInt(
                    getResources().getString(R.string.edge_width_key),
                    20 * Math.max(1, (int) getResources().getDisplayMetrics().density));
            noneOptions.getEdgeWidthProgressText().setText(String.valueOf(edgeWidthProgress / Math.max(1, (int) getResources().getDisplayMetrics().density)));
            // The maximum is set before the progress so the restored value is checked against the
            // range of 100.
            noneOptions.getEdgeWidthSeekBar().setMax(100);
            noneOptions.getEdgeWidthSeekBar().setProgress(edgeWidthProgress / Math.max(1, (int) getResources().getDisplayMetrics().density));
            noneOptions.getEdgeWidthSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    noneOptions.getEdgeWidthProgressText().setText(String.valueOf(progress));
                    // The density factor is truncated to an int, so a saved 100 px at density 3.0
                    // shows as 33 and, once the slider moves to 34, is saved as 102 px.
                    editor.putInt(getResources().getString(R.string.edge_width_key), progress * Math.max(1, (int) getResources().getDisplayMetrics().density));
                    editor.apply();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    restartTouchBar();
                }
            });

            // Boolean.TRUE.equals treats the null that hasNavigationBar returns on failure as
            // false, which avoids unboxing null; with a bar at density 2.625 this gives 48 * 2.625
            // = 126 px.
            navBarSize = Boolean.TRUE.equals(hasNavigationBar()) ? 48 * getResources().getDisplayMetrics().density : 0;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The slider range is the display height plus the bar height, truncated to int; for
            // example 1794 + 126 = 1920 px.
            edgeHeight = displayMetrics.heightPixels + (int) navBarSize;
            // Saved under edge_height, a different key from the user's edge_height_key value
            // below, and rewritten on every creation while None is the checked mode.
            editor.putInt(getResources().getString(R.string.edge_height), edgeHeight);
            editor.apply();

            // If no height has been saved, the full computed height is the default, so the edge
            // covers the whole range.
            edgeHeightProgress = preferences.getInt(getResources().getString(R.string.edge_height_key), edgeHeight);
            noneOptions.getEdgeHeightProgressText().setText(String.valueOf(edgeHeightProgress));
            // The range is in raw pixels, 0 to edgeHeight; a saved height above a smaller new
            // maximum is clamped by setProgress for display, but the stored value stays until the
            // slider moves.
            noneOptions.getEdgeHeightSeekBar().setMax(edgeHeight);
            noneOptions.getEdgeHeightSeekBar().setProgress(edgeHeightProgress);
            noneOptions.getEdgeHeightSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    noneOptions.getEdgeHeightProgressText().setText(String.valueOf(progress));
                    // Height is saved in pixels exactly as the slider shows it, with no density
                    // conversion, unlike the width.
                    editor.putInt(getResources().getString(R.string.edge_height_key), progress);
                    editor.apply();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    restartTouchBar();
                }
            });
        } else {
            noneOptions.setVisibility(View.GONE);
        }

        // Vibration, lockscreen and start-after-boot follow the same pattern: read the saved
        // boolean, set it, then attach the listener that saves the change and restarts the
        // service.
        vibrationCard = configurations.findViewById(R.id.vibration_card);
        vibration = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);
        vibrationCard.getEnableVibration().setChecked(vibration);
        setCheckBox(vibrationCard.getEnableVibration(), getResources().getString(R.string.vibration_key));

        lockscreenCard = configurations.findViewById(R.id.lockscreen_card);
        lockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        lockscreenCard.getEnableOnLockscreen().setChecked(lockscreen);
        setCheckBox(lockscreenCard.getEnableOnLockscreen(), getResources().getString(R.string.lockscreen_key));

        startAfterBootCard = configurations.findViewById(R.id.start_after_boot_card);
        startAfterBoot = preferences.getBoolean(getResources().getString(R.string.start_after_boot_key), false);
        startAfterBootCard.getEnableStartAfterBoot().setChecked(startAfterBoot);
        setCheckBox(startAfterBootCard.getEnableStartAfterBoot(), getResources().getString(R.string.start_after_boot_key));

        // Second page, customizations: themes, the touch bar preview, color cards and saving a
        // theme.
        customizations = inflater.inflate(R.layout.activity_customizations, null);
        viewPagerAdapter.addView(customizations, 1);
        themes = customizations.findViewById(R.id.themes);
        themes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMain.this, ActivityThemes.class));
            }
        });

        // Both the default theme read and the theme save go through this database instance.
        firebaseDatabase = FirebaseDatabase.getInstance();

        touchBarPreview = customizations.findViewById(R.id.touchbar_preview);
        themeButton1 = customizations.findViewById(R.id.theme_button_1);
        themeButton2 = customizations.findViewById(R.id.theme_button_2);
        themeButton3 = customizations.findViewById(R.id.theme_button_3);
        themeButton4 = customizations.findViewById(R.id.theme_button_4);

        // A single one-time read of Themes/Default Theme; the color cards are found, colored and
        // made clickable only inside this callback, and onCancelled does nothing, so after a
        // failed read they stay unbound.
        firebaseDatabase.getReference("Themes").child("Default Theme").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The default argument is evaluated even when a saved color exists, so the default
                // theme node must hold each of the three color keys for this line to succeed.
                backgroundColorString = preferences.getString(getResources().getString(R.string.background_color_key), dataSnapshot.child(getResources().getString(R.string.background_color_key)).getValue().toString());
                // The preview background takes the saved color if there is one, otherwise the
                // default theme's color.
                touchBarPreview.setBackgroundColor(Color.parseColor(backgroundColorString));
                backgroundColor = customizations.findViewById(R.id.background_color);
                backgroundColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setColor(getResources().getString(R.string.background_color_key), getResources().getString(R.string.theme_background_color_key));
                    }
                });
                // The card shows the same background color that the preview uses.
                backgroundColor.setColor(Color.parseColor(backgroundColorString));


                buttonsColorString = preferences.getString(getResources().getString(R.string.buttons_color_key),
                        dataSnapshot.child(getResources().getString(R.string.buttons_color_key)).getValue().toString());
                buttonsColor = customizations.findViewById(R.id.buttons_color);
                buttonsColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setColor(getResources().getString(R.string.buttons_color_key), getResources().getString(R.string.theme_buttons_color_key));
                    }
                });
                buttonsColor.setColor(Color.parseColor(buttonsColorString));
                // The buttons color fills the backgrounds of all four sample buttons in the
                // preview.
                themeButton1.getBgButton().setColor(Color.parseColor(buttonsColorString));
                themeButton2.getBgButton().setColor(Color.parseColor(buttonsColorString));
                themeButton3.getBgButton().setColor(Color.parseColor(buttonsColorString));
                themeButton4.getBgButton().setColor(Color.parseColor(buttonsColorString));

                iconsColorString = preferences.getString(getResources().getString(R.string.icons_color_key), dataSnapshot.child(getResources().getString(R.string.icons_color_key)).getValue().toString());
                iconsColor = customizations.findViewById(R.id.icons_color);
                iconsColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setColor(getResources().getString(R.string.icons_color_key), getResources().getString(R.string.theme_icons_color_key));
                    }
                });
                iconsColor.setColor(Color.parseColor(iconsColorString));
                // Icons are tinted with MULTIPLY, so the result is the icon's own pixels
                // multiplied by the chosen color rather than a flat fill.
                themeButton1.getImageView().setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);
                themeButton2.getImageView().setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);
                themeButton3.getImageView().setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);
                themeButton4.getImageView().setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        editThemeName = customizations.findViewById(R.id.edit_theme_name);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editThemeName, 0);
        saveButton = customizations.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation dialog; Cancel just closes it, and OK runs the checks and the write
                // below.
                new AlertDialog.Builder(ActivityMain.this)
                        .setTitle("Save Theme")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The theme is built from the theme_* preference keys, which in
                                // this file only setColor writes, and the name is read when OK is
                                // pressed.
                                theme = new Theme(preferences.getString(getResources().getString(R.string.theme_background_color_key), ""),
                                        preferences.getString(getResources().getString(R.string.theme_buttons_color_key), ""),
                                        preferences.getString(getResources().getString(R.string.theme_icons_color_key), ""),
                                        editThemeName.getText().toString());
                                // Only the exact empty string is refused, so a name made only of
                                // spaces passes this check.
                                if (!editThemeName.getText().toString().equals("")) {
                                    // The Themes node is read once and the name is looked up in
                                    // it, so a theme of that name blocks the write.
                                    firebaseDatabase.getReference("Themes").addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // The name is read from the field again when the
                                            // callback runs, and a child with that name under
                                            // Themes counts as taken.
                                            if (dataSnapshot.child(editThemeName.getText().toString()).exists()) {
                                                Toast.makeText(ActivityMain.this, "This name already exists!", Toast.LENGTH_SHORT).show();
                                            } else if (!preferences.getString(getResources().getString(R.string.theme_background_color_key), "").equals("")
                                                    && !preferences.getString(getResources().getString(R.string.theme_buttons_color_key), "").equals("")
                                                    && !preferences.getString(getResources().getString(R.string.theme_icons_color_key), "").equals("")) {
                                                // Reached only when the name is free and all three
                                                // theme colors are non-empty; otherwise nothing is
                                                // written and no message is shown. Firebase keys
                                                // cannot contain '.', '#', '$', '[' or ']', so such
                                                // names are rejected by child().
                                                firebaseDatabase.getReference("Themes").child(editThemeName.getText().toString()).setValue(theme);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                } else {
                                    // The message appears for an empty name; no database read is
                                    // made.
                                    Toast.makeText(ActivityMain.this, "Name cannot be null.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create().show();
            }
        });

        // The edge layouts are inflated without a parent and are not attached to this screen; only
        // their background shapes are used.
        edgeLeftLayout = inflater.inflate(R.layout.edge_left_layout, null);
        edgeLeft = edgeLeftLayout.findViewById(R.id.edge_left);
        // The cast requires the edge view's background in the layout to be a shape drawable, or a
        // ClassCastException is thrown here.
        edgeLeftShape = (GradientDrawable) edgeLeft.getBackground();
        slideCenterCustomizations = customizations.findViewById(R.id.slide_center);
        edgeRightLayout = inflater.inflate(R.layout.edge_right_layout, null);
        edgeRight = edgeRightLayout.findViewById(R.id.edge_right);
        edgeRightShape = (GradientDrawable) edgeRight.getBackground();
        edgesColor = customizations.findViewById(R.id.handles_color);
        // The handles card shows the saved edge color, or the fallback read earlier.
        edgesColor.setColor(Color.parseColor(edgesColorString));
        edgesColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new picker and stores it in the shared colorPicker field,
                // which the callback uses to dismiss it.
                colorPicker = new ColorPicker(ActivityMain.this, defaultAlphaValue, defaultColorR, defaultColorG, defaultColorB);
                colorPicker.show();
                colorPicker.setCallback(new ColorPickerCallback() {
                    @Override
                    public void onColorChosen(@ColorInt int color) {
                        // The int mask leaves the value unchanged, and %08X prints all 32 bits as
                        // eight hex digits with alpha first; opaque red, int -65536, becomes
                        // "#FFFF0000", which parseColor reads back.
                        String hexColor = String.format("#%08X", (0xFFFFFFFF & color));
                        editor.putString(getResources().getString(R.string.edges_color_key), hexColor);
                        editor.apply();
                        // The new color is saved before the restart, so the service is restarted
                        // after the change is already in the preferences.
                        restartTouchBar();
                        edgeLeftShape.setColor(Color.parseColor(hexColor));
                        edgeRightShape.setColor(Color.parseColor(hexColor));
                        colorPicker.dismiss();
                        // Recreating the activity runs onCreate again, so every card and preview
                        // rereads the new value from preferences.
                        recreate();
                    }
                });
            }
        });
        // The stored edge color is applied to both edge shapes and, with MULTIPLY, to the slide
        // center image on the customizations page.
        edgeLeftShape.setColor(Color.parseColor(edgesColorString));
        slideCenterCustomizations.setColorFilter(Color.parseColor(edgesColorString), PorterDuff.Mode.MULTIPLY);
        edgeRightShape.setColor(Color.parseColor(edgesColorString));

        // Third page, docks; its cards open other activities or start the widget picker.
        docks = inflater.inflate(R.layout.activity_docks, null);
        viewPagerAdapter.addView(docks, 2);
        docksOrder = docks.findViewById(R.id.docks_order);
        docksOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMain.this, ActivityDocksOrder.class));
            }
        });
        buttonsDocks = docks.findViewById(R.id.buttons_docks);
        buttonsDocks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMain.this, ActivityButtonsDocks.class));
            }
        });
        appWidgetManager = AppWidgetManager.getInstance(this);
        // The host id identifies this app's widget host, so it must stay the same for widget ids
        // allocated earlier to keep belonging to it.
        appWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
        widgetDock = docks.findViewById(R.id.widget_dock);
        widgetDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh widget id is allocated before the picker opens; the picker reports back
                // under request code 0.
                int appWidgetId = appWidgetHost.allocateAppWidgetId();
                Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
                pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startActivityForResult(pickIntent, 0);
            }
        });
        appDetectorDock = docks.findViewById(R.id.app_detector_dock);
        appDetectorDock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityMain.this, ActivityAppDetector.class));
            }
        });

        // Fourth page, about, which has no bound controls here.
        about = inflater.inflate(R.layout.activity_about, null);
        viewPagerAdapter.addView(about, 3);

        // When the user swipes, this listener selects the matching bottom navigation item, which
        // runs the navigation listener; that sets the pager to the page already shown, which does
        // not select a page again, so the pair does not loop.
        mainScreenViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions match the order of addView above: 0 configurations, 1 customizations,
                // 2 docks, 3 about, each with its own title and app bar color.
                if (position == 0) {
                    bottomNavigationView.setSelectedItemId(R.id.configurations_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.configurations_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    setButtonOnToolbar();
                } else if (position == 1) {
                    bottomNavigationView.setSelectedItemId(R.id.customizations_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.customizations_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.orange));
                    setButtonOnToolbar();
                } else if (position == 2) {
                    bottomNavigationView.setSelectedItemId(R.id.docks_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.docks_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                    setButtonOnToolbar();
                } else if (position == 3) {
                    bottomNavigationView.setSelectedItemId(R.id.info_button);
                    collapsingToolbarLayout.setTitle(getResources().getString(R.string.about_title));
                    appBarLayout.setBackgroundColor(getResources().getColor(R.color.green));
                    setButtonOnToolbar();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Needed because the adapter was attached while it was still empty; after this the pager
        // sees all four pages.
        viewPagerAdapter.notifyDataSetChanged();
        // Tapping a navigation item moves the pager and sets the same title and app bar color as
        // the page listener.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.configurations_button:
                        mainScreenViewPager.setCurrentItem(0);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.configurations_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        setButtonOnToolbar();
                        return true;
                    case R.id.customizations_button:
                        mainScreenViewPager.setCurrentItem(1);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.customizations_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.orange));
                        setButtonOnToolbar();
                        return true;
                    case R.id.docks_button:
                        mainScreenViewPager.setCurrentItem(2);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.docks_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.blue));
                        setButtonOnToolbar();
                        return true;
                    case R.id.info_button:
                        mainScreenViewPager.setCurrentItem(3);
                        collapsingToolbarLayout.setTitle(getResources().getString(R.string.about_title));
                        appBarLayout.setBackgroundColor(getResources().getColor(R.color.green));
                        setButtonOnToolbar();
                        return true;
                }
                // Any other item id is not handled, and returning false tells the bar not to show
                // that item as selected.
                return false;
            }
        });
    }

    // Asks the hidden window manager service through reflection; null when the lookup fails.
    @SuppressLint("PrivateApi")
    public static Boolean hasNavigationBar() {
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            // getService is static, so the first argument to invoke is ignored; the name "window"
            // picks the window manager binder.
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerClass, "window");
            Class<?> serviceClass = Class.forName("android.view.IWindowManager$Stub");
            Method asInterface = serviceClass.getMethod("asInterface", IBinder.class);
            Object serviceObject = asInterface.invoke(serviceClass, retbinder);
            // The method is looked up on the runtime class of the returned proxy, since only the
            // interface's stub class was loaded by name.
            Method hasNavigationBar = serviceObject.getClass().getMethod("hasNavigationBar");
            return (Boolean) hasNavigationBar.invoke(serviceObject);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hides refresh while the app bar is fully expanded and shows it once the bar starts to
     * collapse; each call adds another offset listener to the app bar.
     */
    public void setButtonOnToolbar() {
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // AppBarLayout reports an offset of 0 only when fully expanded; any collapse gives
                // a negative offset, which scales the button back to full size.
                if (verticalOffset == 0) {
                    refresh.animate().scaleX(0).scaleY(0);
                } else {
                    refresh.animate().scaleX(1).scaleY(1);
                }
            }
        });
    }

    /**
     * Checks by fully qualified class name among the services the system reports as running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many running services are returned for the check.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the starting icons from the service state: stop while it runs, start while it does not.
     */
    public void setDrawable() {
        if (isMyServiceRunning(TouchBarService.class)) {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
            startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
            startTouchbar.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
        }
    }

    /**
     * Page roots and cards found in onCreate; Java lets these fields be declared after the code
     * that uses them.
     */
    View configurations, customizations, about, docks;
    CardLayout shortcut, immersive;
    CardLayout compactMode, compactModeOptions, noneOptions, vibrationCard, lockscreenCard, startAfterBootCard;
    ImageView preview;

    /**
     * Only the checked event is handled, so switching modes saves and restarts once, for the newly
     * checked button, not again for the one being unchecked.
     */
    public void setRadioButton(RadioButton radioButton, final String key) {
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editor.putString(getResources().getString(R.string.compact_modes_key), key);
                    editor.apply();
                    // Choosing None shows the edge options card and any other mode hides it, but
                    // the card's controls are bound only if None was checked when the activity was
                    // created.
                    if (key.equals(getResources().getString(R.string.none_key))) {
                        noneOptions.setVisibility(View.VISIBLE);
                    } else {
                        noneOptions.setVisibility(View.GONE);
                    }
                    if (key.equals(getResources().getString(R.string.none_key))) {
                        preview.setImageDrawable(getResources().getDrawable(R.drawable.none));
                    } else if (key.equals(getResources().getString(R.string.slide_left_key))) {
                        preview.setImageDrawable(getResources().getDrawable(R.drawable.slide_left));
                    } else if (key.equals(getResources().getString(R.string.slide_right_key))) {
                        preview.setImageDrawable(getResources().getDrawable(R.drawable.slide_right));
                    }
                    // Restarts the service after the mode and preview are updated, so the new mode
                    // is already saved when it starts.
                    restartTouchBar();
                }
            }
        });
    }

    /**
     * The key passed in is used directly as the boolean preference key; every toggle, on or off,
     * saves and restarts the service.
     */
    public void setCheckBox(CheckBox checkBox, final String key) {
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(key, isChecked);
                editor.apply();
                restartTouchBar();
            }
        });
    }

    /**
     * Handles only the shortcut and immersive cards; clicks from any other view do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shortcut_card:
                createShortcutOfApp();
                break;
            case R.id.immersive_card:
                startActivity(new Intent(ActivityMain.this, ActivityImmersive.class));
                break;
        }
    }

    /**
     * Asks the launcher, through the install shortcut broadcast, for a home screen shortcut that
     * opens ShortcutHomeScreen with the start/stop name and icon.
     */
    private void createShortcutOfApp() {
        Intent sendIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.start_stop));
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_start_stop));
        sendIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), ShortcutHomeScreen.class));
        // The duplicate extra set to false asks the launcher not to add a second copy of an
        // existing shortcut.
        sendIntent.putExtra("duplicate", false);
        // Sent as a broadcast, so it has no effect unless a launcher receives this action.
        sendBroadcast(sendIntent);
    }

    /**
     * Shared by the edge picker and setColor, so it always points to the picker opened last.
     */
    ColorPicker colorPicker;

    /**
     * Stores the chosen color under both the live key and its theme key, so the save dialog can
     * build a Theme from the theme_* values.
     */
    public void setColor(final String key, final String themeKey) {
        colorPicker = new ColorPicker(ActivityMain.this, defaultAlphaValue, defaultColorR, defaultColorG, defaultColorB);
        colorPicker.show();
        colorPicker.setCallback(new ColorPickerCallback() {
            @Override
            public void onColorChosen(@ColorInt int color) {
                String hexColor = String.format("#%08X", (0xFFFFFFFF & color));
                // Both keys get the same #AARRGGBB string; for example, picking 0x80FFFFFF stores
                // "#80FFFFFF" twice.
                editor.putString(key, hexColor);
                editor.putString(themeKey, hexColor);
                editor.apply();
                restartTouchBar();
                colorPicker.dismiss();
                // Restarts the service, closes the picker and recreates the activity so the
                // preview and cards reread the colors.
                recreate();
            }
        });
    }

    /**
     * The host allocates widget ids and listens for widget updates; the manager looks up each
     * widget's provider info.
     */
    AppWidgetManager appWidgetManager;
    AppWidgetHost appWidgetHost;
    CardLayout widgetDock, appDetectorDock, docksOrder, buttonsDocks;

    /**
     * Request code 0 is the widget picker, 1 is the widget's own configuration screen; results
     * other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                // Falls back to -1 when the result carries no widget id.
                int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                // A widget with a configuration activity is saved only after that screen returns
                // under request code 1; one without it is saved right away.
                if (appWidgetInfo.configure != null) {

                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);

                    intent.setComponent(appWidgetInfo.configure);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    // The widget id is passed in so the configure screen sets up that same
                    // allocated widget.
                    startActivityForResult(intent, 1);
                } else {
                    // Stores the widget id under widget_dock_key and restarts the service so the
                    // dock can use it.
                    editor.putInt(getResources().getString(R.string.widget_dock_key), appWidgetId);
                    editor.apply();
                    restartTouchBar();
                }
            } else if (requestCode == 1) {
                // The id comes from the configure screen's result, which is expected to send back
                // the widget id it was given.
                int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                editor.putInt(getResources().getString(R.string.widget_dock_key), appWidgetId);
                editor.apply();
                restartTouchBar();
            }
        }
    }

    /**
     * Stops then starts the service so it is running again after a change; since it always calls
     * startService, any setting change starts the service even if it was stopped.
     */
    public void restartTouchBar() {
        stopService(startTouchBarService);
        startService(startTouchBarService);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The widget host listens for updates only while the activity is visible, from onStart
        // until onStop.
        appWidgetHost.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        appWidgetHost.stopListening();
    }

    /**
     * Keeps the four page views in a list and reuses them; views are never inflated or destroyed
     * here, only attached and detached.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        /**
         * Index in this list is the page position used by the pager.
         */
        private ArrayList<View> views = new ArrayList<>();

        /**
         * A view still in the list keeps its index; anything else returns POSITION_NONE so the
         * pager drops it after notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            int index = views.indexOf(object);
            if (index == -1)
                return POSITION_NONE;
            else
                return index;
        }

        /**
         * The page key object is the view itself, so isViewFromObject can compare by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        /**
         * Inserts at the given index and moves later views up one; the index must be no larger
         * than the current size.
         */
        void addView(View v, int position) {
            views.add(position, v);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
