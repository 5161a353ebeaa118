/*
 * Robolectric tests of ActivityMain and its settings cards. Each test opens the activity, clicks
 * cards, radios, sliders and dialogs, and then checks three things: the TouchBarPreference values
 * written, the icons shown, and the TouchBarService starts and stops recorded by the application
 * shadow. serviceRunning sets the running-services list, which decides in these tests whether a
 * tap starts or stops the service. Theme tests read and write the Firebase realtime database and
 * remove the entries they add.
 */
package com.pro.touchbar.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pro.touchbar.R;
import com.pro.touchbar.ShortcutHomeScreen;
import com.pro.touchbar.adapter.Theme;
import com.pro.touchbar.custom.CardLayout;
import com.pro.touchbar.custom.ColorCard;
import com.pro.touchbar.service.TouchBarService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences themselves: tests read back what the activity saved and write a
     * few values before opening it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("TouchBarPreference", 0);

    private String key(int id) {
        return app.getString(id);
    }

    private ActivityController<ActivityMain> open() {
        // setup runs the activity through create, start, resume and visible, so views exist and
        // listeners are attached.
        return Robolectric.buildActivity(ActivityMain.class).setup();
    }

    /**
     * Replaces the shadow activity manager's list of running services with either nothing or a
     * single TouchBarService entry.
     */
    static void serviceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), TouchBarService.class);
            services.add(info);
        }
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(services);
    }

    static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Gives null when no start was recorded; each call consumes one recorded start.
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * Depth-first walk that collects every view of the given type in tree order. pick relies on
     * that order to tell the sliders and buttons apart.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Picks a colour in the picker dialog that a tap on card opens.
     */
    private void pick(View card, int alpha, int red, int green, int blue) {
        card.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first four SeekBars in tree order are taken as alpha, red, green and blue.
        List<SeekBar> sliders = find(picker.getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
        int[] values = {alpha, red, green, blue};
        for (int i = 0; i < 4; i++) {
            sliders.get(i).setProgress(values[i]);
        }
        // The first Button in the dialog confirms the colour, and idling runs any posted work.
        find(picker.getWindow().getDecorView(), Button.class, new ArrayList<Button>()).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startButtonsStartAndStopTheTouchBarAndShowTheNextAction() {
        serviceRunning(false);
        ActivityMain main = open().get();
        ImageView fab = main.findViewById(R.id.start_touchbar);
        ImageView refresh = main.findViewById(R.id.refresh);
        // With no service running the button shows start. A tap starts the service and switches
        // both icons to stop.
        assertEquals(R.drawable.ic_start, drawable(fab));

        fab.performClick();
        assertEquals(TouchBarService.class.getName(), startedService());
        assertEquals(R.drawable.ic_stop, drawable(fab));
        assertEquals(R.drawable.ic_stop, drawable(refresh));

        // The list now reports the service running, so refresh stops it and both icons go back to
        // start.
        serviceRunning(true);
        refresh.performClick();
        assertEquals(TouchBarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_start, drawable(fab));
        assertEquals(R.drawable.ic_start, drawable(refresh));
    }

    @Test
    public void bottomNavigationAndPagerMoveTogetherWithEachPageTitle() {
        ActivityMain main = open().get();
        ViewPager pager = main.findViewById(R.id.mainscreen_viewpager);
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        CollapsingToolbarLayout toolbar = main.findViewById(R.id.collapsing_toolbar);
        // Four pages: the navigation item and the pager index follow each other both ways, and the
        // toolbar title follows both.
        assertEquals(4, pager.getAdapter().getCount());

        navigation.setSelectedItemId(R.id.docks_button);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Docks", toolbar.getTitle().toString());

        pager.setCurrentItem(1);
        assertEquals(R.id.customizations_button, navigation.getSelectedItemId());
        assertEquals("Customizations", toolbar.getTitle().toString());
        navigation.setSelectedItemId(R.id.info_button);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("About", toolbar.getTitle().toString());
    }

    @Test
    public void shortcutCardInstallsAShortcutThatStartsOrStopsTheTouchBar() {
        ActivityMain main = open().get();
        main.findViewById(R.id.shortcut_card).performClick();
        // The shortcut arrives as the launcher install-shortcut broadcast carrying a name and a
        // target intent.
        Intent install = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Touch Bar on/off", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutHomeScreen.class.getName(), shortcut.getComponent().getClassName());

        serviceRunning(false);
        // Opening the shortcut finishes at once and toggles the bar: when stopped it starts the
        // service, and when running it stops it and starts nothing.
        assertTrue(Robolectric.buildActivity(ShortcutHomeScreen.class, shortcut).create().get().isFinishing());
        assertEquals(TouchBarService.class.getName(), startedService());
        serviceRunning(true);
        Robolectric.buildActivity(ShortcutHomeScreen.class, shortcut).create();
        assertEquals(TouchBarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(startedService());
    }

    @Test
    public void compactModeRadiosSaveTheModeShowItsPreviewAndTheEdgeOptionsOnlyForNone() {
        ActivityMain main = open().get();
        CardLayout compactMode = main.findViewById(R.id.compact_mode_card);
        View noneOptions = main.findViewById(R.id.none_options_card);
        ImageView preview = compactMode.findViewById(R.id.preview);
        assertEquals(R.drawable.none, drawable(preview));

        // Choosing slide right saves its key, swaps the preview, hides the edge options and starts
        // the service. Choosing none shows the edge options again.
        compactMode.getEnableSlideRight().performClick();
        assertEquals(key(R.string.slide_right_key), prefs.getString(key(R.string.compact_modes_key), null));
        assertEquals(R.drawable.slide_right, drawable(preview));
        assertEquals(View.GONE, noneOptions.getVisibility());
        assertEquals(TouchBarService.class.getName(), startedService());

        compactMode.getNone().performClick();
        assertEquals(key(R.string.none_key), prefs.getString(key(R.string.compact_modes_key), null));
        assertEquals(View.VISIBLE, noneOptions.getVisibility());
    }

    @Test
    public void aSavedSlideModeOpensWithItsRadioAndPreviewAndNoEdgeOptions() {
        prefs.edit().putString(key(R.string.compact_modes_key), key(R.string.slide_left_key)).commit();
        ActivityMain main = open().get();
        CardLayout compactMode = main.findViewById(R.id.compact_mode_card);
        assertTrue(compactMode.getEnableSlideLeft().isChecked());
        assertEquals(R.drawable.slide_left, drawable((ImageView) compactMode.findViewById(R.id.preview)));
        assertEquals(View.GONE, main.findViewById(R.id.none_options_card).getVisibility());
    }

    @Test
    public void configurationBoxesAndSlidersAreSaved() {
        ActivityMain main = open().get();
        CardLayout autoHide = main.findViewById(R.id.compact_mode_options_card);
        CardLayout edges = main.findViewById(R.id.none_options_card);
        // The density is cut to an int, and the width slider is saved multiplied by it.
        int density = (int) main.getResources().getDisplayMetrics().density;

        autoHide.getEnableAutoHide().performClick();
        autoHide.getAutoHideDelaySeekBar().setProgress(5);
        edges.getEnableEdgeLeft().performClick();
        edges.getEnableSlideCenter().performClick();
        edges.getEnableEdgeRight().performClick();
        edges.getEdgeWidthSeekBar().setProgress(30);
        edges.getEdgeHeightSeekBar().setProgress(400);
        ((CardLayout) main.findViewById(R.id.vibration_card)).getEnableVibration().performClick();
        ((CardLayout) main.findViewById(R.id.lockscreen_card)).getEnableOnLockscreen().performClick();
        ((CardLayout) main.findViewById(R.id.start_after_boot_card)).getEnableStartAfterBoot().performClick();

        for (int id : new int[]{R.string.auto_hide_key, R.string.edge_left_key, R.string.slide_center_key, R.string.edge_right_key,
                R.string.vibration_key, R.string.lockscreen_key, R.string.start_after_boot_key}) {
            assertTrue(key(id), prefs.getBoolean(key(id), false));
        }
        // The delay slider's progress is saved as a string, so 5 becomes "5".
        assertEquals("5", prefs.getString(key(R.string.auto_hide_delay_key), null));
        // A width of 30 is stored as 30 * density pixels, while a height of 400 is stored
        // unscaled.
        assertEquals(30 * density, prefs.getInt(key(R.string.edge_width_key), 0));
        assertEquals(400, prefs.getInt(key(R.string.edge_height_key), 0));

        ((CardLayout) main.findViewById(R.id.vibration_card)).getEnableVibration().performClick();
        assertFalse(prefs.getBoolean(key(R.string.vibration_key), true));
        // On reopening, the lockscreen box is checked and the stored width is shown as 30 again,
        // divided back by density.
        main = open().get();
        assertTrue(((CardLayout) main.findViewById(R.id.lockscreen_card)).getEnableOnLockscreen().isChecked());
        assertEquals("30", ((CardLayout) main.findViewById(R.id.none_options_card)).getEdgeWidthProgressText().getText().toString());

        // At ldpi with no saved width, the width slider is expected to show 20.
        RuntimeEnvironment.setQualifiers("ldpi");
        prefs.edit().remove(key(R.string.edge_width_key)).commit();
        assertEquals("20", ((CardLayout) open().get().findViewById(R.id.none_options_card)).getEdgeWidthProgressText().getText().toString());
    }

    @Test
    public void cardsWithoutAColourAttributeTakeThePrimaryColour() {
        ActivityMain main = open().get();
        int primary = main.getResources().getColor(R.color.colorPrimary);
        // Empty attribute sets make the colour fall back to colorPrimary, and CardLayout tints its
        // image with it in SRC_ATOP mode.
        ColorCard swatch = new ColorCard(main, Robolectric.buildAttributeSet().build());
        assertEquals(primary, ((ColorDrawable) swatch.getImageView().getBackground()).getColor());
        CardLayout card = new CardLayout(main, Robolectric.buildAttributeSet().addAttribute(R.attr.imageSource, "@drawable/ic_start").build());
        assertEquals(new PorterDuffColorFilter(primary, PorterDuff.Mode.SRC_ATOP), ((ImageView) card.findViewById(R.id.card_image)).getColorFilter());
    }

    @Test
    public void pickedColoursAreSavedWithTheirThemeCopyAndTheNextBarUsesThem() {
        ActivityMain main = open().get();
        // Alpha 255 with 0x12, 0x34, 0x56 is saved as #FF123456, in upper-case ARGB hex, under
        // both the bar key and the theme copy.
        pick(main.findViewById(R.id.background_color), 255, 0x12, 0x34, 0x56);
        assertEquals("#FF123456", prefs.getString(key(R.string.background_color_key), null));
        assertEquals("#FF123456", prefs.getString(key(R.string.theme_background_color_key), null));
        assertEquals(TouchBarService.class.getName(), startedService());

        main = open().get();
        // Alpha 0x80 with red 255 is saved as #80FF0000 under the edges colour key.
        pick(main.findViewById(R.id.handles_color), 0x80, 255, 0, 0);
        assertEquals("#80FF0000", prefs.getString(key(R.string.edges_color_key), null));

        // A fresh service uses the saved background, and the last window it added is expected to
        // hold the dock pager.
        TouchBarService bar = Robolectric.buildService(TouchBarService.class).create().get();
        ShadowWindowManagerImpl windows = Shadow.extract(bar.getSystemService(Context.WINDOW_SERVICE));
        ViewPager docks = windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.dock_pager);
        assertEquals(0xFF123456, ((ColorDrawable) docks.getBackground()).getColor());
    }

    private Theme readTheme(String name) {
        final Theme[] theme = new Theme[1];
        // A single-value read fills the one-slot array. Idling the main looper lets the callback
        // run before the slot is returned.
        FirebaseDatabase.getInstance().getReference("Themes").child(name).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                theme[0] = dataSnapshot.getValue(Theme.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return theme[0];
    }

    /**
     * Types the name, taps save and confirms the dialog, then idles so the write and any toast
     * happen before the test checks them.
     */
    private void saveTheme(ActivityMain main, String name) {
        ((EditText) main.findViewById(R.id.edit_theme_name)).setText(name);
        main.findViewById(R.id.save_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void saveThemeWritesTheNamedThemeAndRefusesAnEmptyOrTakenName() {
        // All three theme colours are set, as a save requires.
        prefs.edit().putString(key(R.string.theme_background_color_key), "#FF101010")
                .putString(key(R.string.theme_buttons_color_key), "#FF202020")
                .putString(key(R.string.theme_icons_color_key), "#FFF0F0F0").commit();
        ActivityMain main = open().get();

        saveTheme(main, "Night");
        Theme night = readTheme("Night");
        assertEquals("#FF101010", night.getBackgroundColorKey());
        assertEquals("#FF202020", night.getButtonColorKey());
        assertEquals("#FFF0F0F0", night.getIconsColorKey());
        assertEquals("Night", night.getThemeNameKey());

        // With a Settings version entry present, the name Default Theme is refused as taken and
        // the stored theme keeps its colour. After Settings is removed, an empty name is refused
        // with its own toast.
        FirebaseDatabase.getInstance().getReference("Settings").child("version").setValue("1");
        saveTheme(main, "Default Theme");
        assertEquals("This name already exists!", ShadowToast.getTextOfLatestToast());
        assertEquals("#2D2E32", readTheme("Default Theme").getBackgroundColorKey());
        FirebaseDatabase.getInstance().getReference("Settings").setValue(null);
        saveTheme(main, "");
        assertEquals("Name cannot be null.", ShadowToast.getTextOfLatestToast());
        // Removes the theme this test wrote, so the database is left as it was found.
        FirebaseDatabase.getInstance().getReference("Themes").child("Night").setValue(null);
    }

    @Test
    public void aThemeIsNotSavedWhileOneOfItsColoursWasNeverPicked() {
        // Only the background colour is set, so nothing is stored under Half.
        prefs.edit().putString(key(R.string.theme_background_color_key), "#FF101010").commit();
        saveTheme(open().get(), "Half");
        assertNull(readTheme("Half"));
    }

    @Test
    public void aPickedWidgetIsStoredAtOnceOrAfterItsConfigureActivity() {
        ActivityMain main = open().get();
        ((ViewPager) main.findViewById(R.id.mainscreen_viewpager)).setCurrentItem(2);
        // Page 2 is the docks page with the widget card; idling lets its views be created.
        shadowOf(Looper.getMainLooper()).idle();
        AppWidgetProviderInfo plain = new AppWidgetProviderInfo();
        plain.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        AppWidgetProviderInfo configured = new AppWidgetProviderInfo();
        configured.provider = new ComponentName("com.example.notes", "com.example.notes.Widget");
        configured.configure = new ComponentName("com.example.notes", "com.example.notes.Configure");
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(11, plain);
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(12, configured);

        // The card opens the system widget picker. A plain widget, 11, is saved at once and the
        // service is started.
        main.findViewById(R.id.widget_dock).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 11));
        assertEquals(11, prefs.getInt(key(R.string.widget_dock_key), 0));
        assertEquals(TouchBarService.class.getName(), startedService());

        main.findViewById(R.id.widget_dock).performClick();
        pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12));
        // A widget with a configure activity gets that activity started first. The saved id stays
        // 11 through a cancel and changes to 12 only when the activity returns OK.
        Intent configure = shadowOf(main).getNextStartedActivity();
        assertEquals(configured.configure, configure.getComponent());
        assertEquals(11, prefs.getInt(key(R.string.widget_dock_key), 0));
        shadowOf(main).receiveResult(configure, Activity.RESULT_CANCELED, null);
        assertEquals(11, prefs.getInt(key(R.string.widget_dock_key), 0));
        shadowOf(main).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12));
        assertEquals(12, prefs.getInt(key(R.string.widget_dock_key), 0));
    }
}
