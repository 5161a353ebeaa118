/*
 * Robolectric tests that drive the app's settings screens, its boot receiver and TouchBarService
 * through clicks and dialog choices. They then check what lands in the TouchBarPreference file,
 * which activities and services were started and, where startBar is used, the bar the service
 * builds from those preferences. choose and done act on whatever dialog ShadowDialog reports as
 * the latest, so a dialog must have just been opened. idle runs work queued on the main looper and
 * follows dialog actions and broadcasts so their effects are visible to the assertions.
 */
package com.pro.touchbar.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.pro.touchbar.R;
import com.pro.touchbar.TestApps;
import com.pro.touchbar.adapter.Theme;
import com.pro.touchbar.custom.ButtonLayout;
import com.pro.touchbar.custom.ExpandableButton;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; the screens are expected to write into this same file, so assertions
     * read it directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("TouchBarPreference", 0);

    /**
     * Preference keys are string resources, so a key is compared as its resolved text.
     */
    private String key(int id) {
        return app.getString(id);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the row of the latest dialog's list that shows label.
     */
    private static void choose(String label) {
        // The latest dialog may be a framework or a support AlertDialog; any other dialog type
        // makes the cast throw.
        ListView list = ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                : ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Lays the list out at 720 px wide and up to 4000 px high so its rows are built as on
        // screen before an item is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        // Rows are matched on the adapter item's toString and the first match wins; position and
        // id are both the index, and no row view is passed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(label)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    /**
     * Only framework AlertDialogs are handled here; the positive button confirms the multi-choice
     * lists.
     */
    private static void done() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * getNextStartedService removes the intent it returns, so null means nothing was started since
     * the previous read.
     */
    private String startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /**
     * The touch bar that the service builds, laid out on a 1080 px wide screen.
     */
    private View startBar() {
        // Only create() is run; the assertions expect onCreate to have already added the bar to
        // the window manager.
        TouchBarService bar = Robolectric.buildService(TouchBarService.class).create().get();
        ShadowWindowManagerImpl windows = Shadow.extract(bar.getSystemService(Context.WINDOW_SERVICE));
        View touchBar = windows.getViews().get(windows.getViews().size() - 1);
        // The last view the window manager holds is taken as the bar; measuring it lets the dock
        // pager and dock layouts create their children.
        touchBar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        touchBar.layout(0, 0, 1080, touchBar.getMeasuredHeight());
        return touchBar;
    }

    @Test
    public void immersiveChoicesWritePolicyControlAndTheScreenOpensOnTheCurrentOne() {
        ContentResolver resolver = app.getContentResolver();
        // Set before the screen is built, so the checked radio button shows the screen reads the
        // policy when it is created.
        Settings.Global.putString(resolver, "policy_control", "immersive.status=*");
        ActivityImmersive screen = Robolectric.buildActivity(ActivityImmersive.class).setup().get();
        assertEquals(R.id.immersive_status, ((RadioGroup) screen.findViewById(R.id.immersive_modes)).getCheckedRadioButtonId());

        int[] choices = {R.id.immersive_navigation, R.id.immersive_full, R.id.immersive_none, R.id.immersive_status};
        // Parallel to choices: immersive_full must leave "immersive.full=*", and immersive_none an
        // empty string rather than null.
        String[] values = {"immersive.navigation=*", "immersive.full=*", "", "immersive.status=*"};
        for (int i = 0; i < choices.length; i++) {
            screen.findViewById(choices[i]).performClick();
            assertEquals(values[i], Settings.Global.getString(resolver, "policy_control"));
        }
    }

    @Test
    public void themesScreenListsTheDatabaseThemesAndATapAppliesOne() {
        // Blank has an empty background colour, which the later tap on it relies on.
        FirebaseDatabase.getInstance().getReference("Themes").child("Sea").setValue(new Theme("#FF003366", "#FF336699", "#FFFFFF00", "Sea"));
        FirebaseDatabase.getInstance().getReference("Themes").child("Blank").setValue(new Theme("", "#FF000000", "#FFFFFFFF", "Blank"));
        ActivityController<ActivityThemes> screen = Robolectric.buildActivity(ActivityThemes.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.themes_list);
        idle();
        // The two database themes plus the built-in default; the positions below expect the order
        // Blank, Default Theme, Sea.
        assertEquals(3, list.getAdapter().getItemCount());
        View blank = list.findViewHolderForAdapterPosition(0).itemView;
        View standard = list.findViewHolderForAdapterPosition(1).itemView;
        View sea = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Default Theme", text(standard, R.id.theme_name));
        // The preview background is the theme's background string parsed as a colour: "#FF003366"
        // becomes 0xFF003366.
        assertEquals(0xFF003366, ((ColorDrawable) sea.findViewById(R.id.item_touchbar_preview).getBackground()).getColor());
        assertEquals(0xFF336699, ((ExpandableButton) sea.findViewById(R.id.item_button_1)).getBgButton().getColor().getDefaultColor());
        assertEquals(0xFF474A51, ((ExpandableButton) standard.findViewById(R.id.item_button_1)).getBgButton().getColor().getDefaultColor());

        sea.findViewById(R.id.item_theme_card).performClick();
        // Applying Sea stores its three colour strings unchanged and restarts the bar service.
        assertEquals("#FF003366", prefs.getString(key(R.string.background_color_key), null));
        assertEquals("#FF336699", prefs.getString(key(R.string.buttons_color_key), null));
        assertEquals("#FFFFFF00", prefs.getString(key(R.string.icons_color_key), null));
        assertEquals(TouchBarService.class.getName(), startedService());
        blank.findViewById(R.id.item_theme_card).performClick();
        // After tapping Blank, Sea's buttons colour stays and no service starts, so a theme with
        // an empty colour is expected not to be applied.
        assertEquals("#FF336699", prefs.getString(key(R.string.buttons_color_key), null));
        assertNull(startedService());

        screen.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("Themes").child("Sea").setValue(null);
        FirebaseDatabase.getInstance().getReference("Themes").child("Blank").setValue(null);
        idle();
        // The count stays at 3 after the deletions, so the list is expected to stop following the
        // database once the screen is destroyed.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void docksOrderScreenSavesPlacesAndShownDocksThatTheBarIsBuiltWith() {
        ActivityDocksOrder screen = Robolectric.buildActivity(ActivityDocksOrder.class).setup().get();
        View first = screen.findViewById(R.id.place_1);
        assertEquals("First buttons dock", text(first, R.id.description));

        first.performClick();
        choose("App detector");
        // Place 1 is stored under the key "0" and holds the chosen dock's preference key rather
        // than its label.
        assertEquals(key(R.string.app_detector_key), prefs.getString("0", null));
        assertEquals("App detector", text(first, R.id.description));
        assertEquals(TouchBarService.class.getName(), startedService());
        screen.findViewById(R.id.shown_docks_card).performClick();
        choose("Widget");
        done();
        // A hidden dock stores false under its key plus "_visibility"; the default of true makes a
        // missing entry fail the check.
        assertEquals(Boolean.FALSE, prefs.getBoolean(key(R.string.widget_key) + "_visibility", true));
        assertEquals("First buttons dock, Second buttons dock, Third buttons dock, Music, App detector",
                text(screen.findViewById(R.id.shown_docks_card), R.id.description));

        ViewPager docks = startBar().findViewById(R.id.dock_pager);
        // The app detector now stands in the first place and still in the sixth, so it is built twice.
        assertEquals(5, docks.getAdapter().getCount());
        // The adapter is expected to report the first child at index 0, not POSITION_UNCHANGED or
        // POSITION_NONE, and each dock view is tagged with its name.
        assertEquals(0, docks.getAdapter().getItemPosition(docks.getChildAt(0)));
        assertEquals("App detector", docks.getChildAt(0).getTag());
        assertEquals("Second buttons dock", docks.getChildAt(1).getTag());
        assertEquals("App detector", docks.getChildAt(4).getTag());
    }

    @Test
    public void buttonsDocksScreenSavesEachSlotAskingForWhatItNeeds() {
        // An unknown stored action must load as a slot with no drawable rather than fail.
        prefs.edit().putString(key(R.string.secondary_four_key), "unknown").commit();
        ActivityButtonsDocks screen = Robolectric.buildActivity(ActivityButtonsDocks.class).setup().get();
        ButtonLayout slot = screen.findViewById(R.id.first_dock_1_button);
        assertEquals(R.drawable.ic_brightness, ActivityMainTest.drawable(slot.getImageView()));
        assertNull(((ButtonLayout) screen.findViewById(R.id.second_dock_4_button)).getImageView().getDrawable());

        slot.performClick();
        choose("Flashlight");
        // Slots store short action names, not labels: "Flashlight" is saved as "flashlight".
        assertEquals("flashlight", prefs.getString(key(R.string.primary_one_key), null));
        assertEquals(R.drawable.ic_flashlight_on, ActivityMainTest.drawable(slot.getImageView()));
        // Choosing an action requests the runtime permission it needs at once: CAMERA for the
        // flashlight, CALL_PHONE for favourite contacts.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals(TouchBarService.class.getName(), startedService());

        screen.findViewById(R.id.first_dock_2_button).performClick();
        choose("Favourite contacts");
        assertEquals("phone", prefs.getString(key(R.string.primary_two_key), null));
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        View firstDock = startBar().findViewById(R.id.dock_layout_primary);
        // The built bar tags each button's image with its stored action, so the first two children
        // of the primary dock follow the two choices above.
        assertEquals("flashlight", ((ExpandableButton) ((android.view.ViewGroup) firstDock).getChildAt(0)).getImageView().getTag());
        assertEquals("phone", ((ExpandableButton) ((android.view.ViewGroup) firstDock).getChildAt(1)).getImageView().getTag());
    }

    @Test
    public void appsSwitcherDialogAndNamesSwitchAreSaved() {
        TestApps.install("com.example.atlas", "Atlas");
        TestApps.install("com.example.reader", "Reader");
        ActivityButtonsDocks screen = Robolectric.buildActivity(ActivityButtonsDocks.class).setup().get();

        screen.findViewById(R.id.apps_switcher_card).performClick();
        choose("Reader");
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing without Done saves nothing, yet the Reader tick is expected to survive the
        // reopened dialog on the same screen, which is why the next Done stores both apps.
        assertNull(prefs.getStringSet(key(R.string.apps_switcher_key), null));
        screen.findViewById(R.id.apps_switcher_card).performClick();
        choose("Atlas");
        done();
        assertEquals(new HashSet<>(Arrays.asList("com.example.atlas", "com.example.reader")), prefs.getStringSet(key(R.string.apps_switcher_key), null));
        // A fresh screen starts with the saved set ticked, so choosing Atlas again removes it:
        // {Atlas, Reader} becomes {Reader}.
        screen = Robolectric.buildActivity(ActivityButtonsDocks.class).setup().get();
        screen.findViewById(R.id.apps_switcher_card).performClick();
        choose("Atlas");
        done();
        assertEquals(Collections.singleton("com.example.reader"), prefs.getStringSet(key(R.string.apps_switcher_key), null));

        ((Switch) screen.findViewById(R.id.enable_names_apps)).setChecked(false);
        // The names switch is saved as soon as it changes, with no confirm step.
        assertEquals(Boolean.FALSE, prefs.getBoolean(key(R.string.apps_switcher_names_key), true));
    }

    @Test
    public void appDetectorScreenOpensUsageAccessSavesTheBlacklistOnDoneAndOpensDockPerApp() {
        TestApps.install("com.example.reader", "Reader");
        ActivityAppDetector screen = Robolectric.buildActivity(ActivityAppDetector.class).setup().get();

        screen.findViewById(R.id.app_detector_card).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.blacklist_card).performClick();
        choose("Reader");
        done();
        assertEquals(Collections.singleton("com.example.reader"), prefs.getStringSet(key(R.string.blacklist_key), null));
        // Saving the blacklist restarts the bar service.
        assertEquals(TouchBarService.class.getName(), startedService());
        TestApps.install("com.example.atlas", "Atlas");
        screen = Robolectric.buildActivity(ActivityAppDetector.class).setup().get();
        screen.findViewById(R.id.blacklist_card).performClick();
        choose("Atlas");
        done();
        // The new screen preselects the saved Reader, so adding Atlas stores both packages.
        assertEquals(new HashSet<>(Arrays.asList("com.example.atlas", "com.example.reader")), prefs.getStringSet(key(R.string.blacklist_key), null));

        screen.findViewById(R.id.dock_per_app_card).performClick();
        assertEquals(ActivityDockPerApp.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dockPerAppScreenSavesTheChosenAppWithItsDock() {
        TestApps.install("com.example.atlas", "Atlas");
        TestApps.install("com.example.reader", "Reader");
        ActivityDockPerApp screen = Robolectric.buildActivity(ActivityDockPerApp.class).setup().get();

        screen.findViewById(R.id.choose_app_card).performClick();
        choose("Reader");
        choose("Music");
        // Stored under dock_per_app_key plus the package name as label@dock, "Reader@Music", while
        // the card shows "Reader: Music".
        assertEquals("Reader@Music", prefs.getString(key(R.string.dock_per_app_key) + "com.example.reader", null));
        assertEquals("Reader: Music", text(screen.findViewById(R.id.choose_app_card), R.id.description));
    }

    @Test
    public void bootStartsTheTouchBarOnlyWhenStartAfterBootIsOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With start_after_boot_key unset, the boot broadcast starts nothing; idle lets the
        // receiver run before the check.
        assertNull(startedService());
        prefs.edit().putBoolean(key(R.string.start_after_boot_key), true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(TouchBarService.class.getName(), startedService());
    }
}
