/*
 * Robolectric tests that create TouchBarService, lay out its bar window and drive it through
 * clicks, raw touches and main-looper time. Each test then checks the resulting views, window
 * parameters, system settings and sent intents. Each test commits its settings to the
 * TouchBarPreference file before startBar. A few tests change settings later to check that the bar
 * uses the new values on the next click or tick. Preference keys come from string resources
 * through key. Started activities, services and broadcasts are read back from the application
 * shadow.
 */
package com.pro.touchbar.service;

import android.app.Application;
import android.app.SearchManager;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pro.touchbar.R;
import com.pro.touchbar.TestApps;
import com.pro.touchbar.custom.ExpandableButton;
import com.pro.touchbar.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TouchBarServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is an editor: each test chains puts and ends with commit, so the values are written at
     * once, before the service starts.
     */
    private final SharedPreferences.Editor prefs = app.getSharedPreferences("TouchBarPreference", 0).edit();

    private String key(int id) {
        return app.getString(id);
    }

    /**
     * Only onCreate runs here; no start command is sent, unlike the widget test, which adds
     * startCommand.
     */
    private TouchBarService startBar() {
        TouchBarService service = Robolectric.buildService(TouchBarService.class).create().get();
        // Without a measure and layout pass the children have no size and the RecyclerView binds
        // no view holders.
        layOut(service);
        return service;
    }

    private List<View> windows(TouchBarService service) {
        // The shadow window manager lists every view the service added as a window.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static void touch(View view, int action, float y) {
        // Builds a single-pointer event with x fixed at 10 and dispatches it straight to the view.
        // The tests vary only the action and y.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void slideLeftModeFoldsToItsHandleAndATapOpensAndClosesTheDocks() {
        // In slide-left mode the bar starts folded with only the left handle showing, and the
        // window narrowed to slideCompact.
        prefs.putString(key(R.string.compact_modes_key), key(R.string.slide_left_key)).commit();
        TouchBarService bar = startBar();

        assertEquals(View.GONE, bar.dockPager.getVisibility());
        assertEquals(View.VISIBLE, bar.slideLeft.getVisibility());
        assertEquals(View.GONE, bar.slideRight.getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.touchBar.getLayoutParams();
        assertEquals(bar.slideCompact, params.width);

        // Opening widens the window to MATCH_PARENT at once. Closing needs the looper idled before
        // the docks are gone and the width is back to slideCompact.
        bar.slideLeft.performClick();
        assertEquals(View.VISIBLE, bar.dockPager.getVisibility());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, ((WindowManager.LayoutParams) bar.touchBar.getLayoutParams()).width);

        bar.slideLeft.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.dockPager.getVisibility());
        assertEquals(bar.slideCompact, ((WindowManager.LayoutParams) bar.touchBar.getLayoutParams()).width);
    }

    @Test
    public void aTouchOutsideHidesTheDocksAfterTheAutoHideDelay() {
        // The delay is stored as a string, and "2" must hide the docks at 2000 ms, not before.
        prefs.putBoolean(key(R.string.auto_hide_key), true).putString(key(R.string.auto_hide_delay_key), "2").commit();
        TouchBarService bar = startBar();

        touch(bar.touchBar, MotionEvent.ACTION_OUTSIDE, 0);
        // 1900 ms stops just short of the delay, and the next 200 ms crosses it, which brackets
        // the hide time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, bar.dockPager.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, bar.dockPager.getVisibility());
    }

    @Test
    public void inASlideModeADockButtonPressedDuringTheDelayKeepsTheDocksOpen() {
        prefs.putString(key(R.string.compact_modes_key), key(R.string.slide_right_key)).putBoolean(key(R.string.auto_hide_key), true)
                .putString(key(R.string.auto_hide_delay_key), "1").commit();
        TouchBarService bar = startBar();
        bar.slideRight.performClick();

        touch(bar.touchBar, MotionEvent.ACTION_OUTSIDE, 0);
        // A dock button press after the outside touch must cancel the pending hide. Two seconds
        // later, well past the 1 s delay, the docks are still open.
        bar.wifi.getImageView().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, bar.dockPager.getVisibility());

        // A fresh outside touch with no button press hides them and folds the window back to
        // slideCompact.
        touch(bar.touchBar, MotionEvent.ACTION_OUTSIDE, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, bar.dockPager.getVisibility());
        assertEquals(bar.slideCompact, ((WindowManager.LayoutParams) bar.touchBar.getLayoutParams()).width);
    }

    @Test
    public void edgeWindowsTakeTheSavedSizeAndSwipesShowAndHideTheDocks() {
        // Both edge windows and the centre slider are enabled, with a saved edge size of 60 by 500
        // pixels.
        prefs.putBoolean(key(R.string.edge_left_key), true).putBoolean(key(R.string.edge_right_key), true)
                .putBoolean(key(R.string.slide_center_key), true)
                .putInt(key(R.string.edge_width_key), 60).putInt(key(R.string.edge_height_key), 500).commit();
        TouchBarService bar = startBar();

        // Four windows: the bar plus the left edge, the right edge and the centre slider.
        assertEquals(4, windows(bar).size());
        WindowManager.LayoutParams left = (WindowManager.LayoutParams) bar.edgeLeftLayout.getLayoutParams();
        assertEquals(60, left.width);
        assertEquals(500, left.height);

        // A downward move from 500 to 520 on the left edge leaves the docks gone and
        // sliderParams.y at 0. An upward move from 500 to 480 on the right edge shows them and
        // lifts the slider by touchBarHeight.
        touch(bar.edgeLeft, MotionEvent.ACTION_DOWN, 500);
        touch(bar.edgeLeft, MotionEvent.ACTION_MOVE, 520);
        assertEquals(View.GONE, bar.dockPager.getVisibility());
        assertEquals(0, bar.sliderParams.y);
        touch(bar.edgeRight, MotionEvent.ACTION_DOWN, 500);
        touch(bar.edgeRight, MotionEvent.ACTION_MOVE, 480);
        assertEquals(View.VISIBLE, bar.dockPager.getVisibility());
        assertEquals(bar.touchBarHeight, bar.sliderParams.y);

        // A camera tap closes the docks; once the looper runs, the slider is back at y 0.
        bar.camera.getImageView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bar.sliderParams.y);
        // The centre slider opens the docks with the same upward swipe, and the bar window stays
        // attached.
        touch(bar.slideCenter, MotionEvent.ACTION_DOWN, 500);
        touch(bar.slideCenter, MotionEvent.ACTION_MOVE, 480);
        assertEquals(View.VISIBLE, bar.dockPager.getVisibility());
        assertTrue(windows(bar).contains(bar.touchBar));
    }

    @Test
    public void theBarIsBuiltWithTheSavedColoursDocksOrderAndButtons() {
        // The dock order is stored under keys "0" to "5", each naming a dock, and the widget dock
        // is switched off by its _visibility flag. Primary slot four gets a name that matches no
        // button.
        prefs.putString(key(R.string.background_color_key), "#112233")
                .putString("0", key(R.string.app_detector_key)).putString("1", key(R.string.first_buttons_dock_key))
                .putString("2", key(R.string.second_buttons_dock_key)).putString("3", key(R.string.third_buttons_dock_key))
                .putString("4", key(R.string.music_key)).putString("5", key(R.string.widget_key))
                .putBoolean(key(R.string.widget_key) + "_visibility", false)
                .putString(key(R.string.primary_one_key), "flashlight").putString(key(R.string.primary_four_key), "unknown")
                .commit();
        TouchBarService bar = startBar();

        // #112233 carries no alpha, so the parsed colour is fully opaque, 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) bar.dockPager.getBackground()).getColor());
        assertEquals(5, bar.dockPager.getAdapter().getCount());
        assertEquals(0, bar.dockPager.getAdapter().getItemPosition(bar.appView));
        // Pages follow the saved order with the hidden widget dropped: five pages, the app
        // detector at 0 and music at 4.
        assertEquals(4, bar.dockPager.getAdapter().getItemPosition(bar.musicView));
        // With an unknown name in slot four the row has three children, and the first is the
        // flashlight, tagged with its name.
        assertEquals(3, bar.primary.getChildCount());
        assertEquals("flashlight", ((ExpandableButton) bar.primary.getChildAt(0)).getImageView().getTag());
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private int drawable(android.widget.ImageView view) {
        // Returns the resource id the shadow recorded when the drawable was loaded, so icons can
        // be compared by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void brightnessVolumeAndRingPanelsWriteWhatTheirSlidersAndOptionsSet() {
        ContentResolver resolver = app.getContentResolver();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Manual brightness mode and a normal ringer give the options below a known starting
        // state.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        TouchBarService bar = startBar();

        // While the brightness slider is open the sound button is hidden.
        bar.brightness.getImageView().performClick();
        assertEquals(View.VISIBLE, bar.brightness.getSeekBar().getVisibility());
        assertEquals(View.GONE, bar.sound.getVisibility());
        // Slider progress goes unchanged into SCREEN_BRIGHTNESS: 200 in, 200 read back.
        bar.brightness.getSeekBar().setProgress(200);
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
        // The option switches to automatic mode (1) and disables the slider. Closing the panel
        // brings sound back and shows the adaptive icon.
        bar.brightness.getOption().performClick();
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertFalse(bar.brightness.getSeekBar().isEnabled());
        bar.brightness.getImageView().performClick();
        assertEquals(View.GONE, bar.brightness.getSeekBar().getVisibility());
        assertEquals(View.VISIBLE, bar.sound.getVisibility());
        assertEquals(R.drawable.ic_adaptive, drawable(bar.brightness.getImageView()));

        bar.sound.getImageView().performClick();
        // Progress 5 sets the music stream to 5, and the option mutes it to 0. After the panel
        // closes the icon shows mute.
        bar.sound.getSeekBar().setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.sound.getOption().performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bar.sound.getImageView().performClick();
        assertEquals(R.drawable.ic_mute, drawable(bar.sound.getImageView()));

        bar.ring.getImageView().performClick();
        // Ring progress sets the ring stream, and its option switches the ringer to silent and
        // disables the slider.
        bar.ring.getSeekBar().setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        bar.ring.getOption().performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse(bar.ring.getSeekBar().isEnabled());
    }

    @Test
    public void toggleButtonsSwitchWifiBluetoothRotationAndTheFlashlight() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wifi and bluetooth start on and rotation locked, so each tap below flips a known state.
        wifi.setWifiEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        prefs.putString(key(R.string.primary_one_key), "flashlight").commit();
        TouchBarService bar = startBar();

        bar.wifi.getImageView().performClick();
        assertFalse(wifi.isWifiEnabled());
        bar.bluetooth.getImageView().performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        bar.rotation.getImageView().performClick();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));

        // The first tap opens flashCamera in torch mode. The second swaps the icon back and
        // releases the camera, leaving flashCamera null.
        bar.flashlight.getImageView().performClick();
        assertEquals(R.drawable.ic_flashlight_on, drawable(bar.flashlight.getImageView()));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, bar.flashCamera.getParameters().getFlashMode());
        bar.flashlight.getImageView().performClick();
        assertEquals(R.drawable.ic_flashlight_off, drawable(bar.flashlight.getImageView()));
        assertNull(bar.flashCamera);
    }

    @Test
    public void shortcutButtonsOpenTheCameraAndSettingsAndLongPressesTheirOwnPages() {
        TouchBarService bar = startBar();

        // Shortcut taps launch their intents, and the camera tap also hides the docks.
        bar.camera.getImageView().performClick();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextActivity().getAction());
        assertEquals(View.GONE, bar.dockPager.getVisibility());
        bar.airplane.getImageView().performClick();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextActivity().getAction());
        bar.data.getImageView().performClick();
        // Data usage is opened by explicit component class name, not by an action.
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", nextActivity().getComponent().getClassName());

        // Long presses open each button's settings page; on the app switcher, a long press opens
        // ActivityMain.
        bar.wifi.getImageView().performLongClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
        bar.bluetooth.getImageView().performLongClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextActivity().getAction());
        bar.rotation.getImageView().performLongClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, nextActivity().getAction());
        bar.sound.getImageView().performLongClick();
        assertEquals(Settings.ACTION_SOUND_SETTINGS, nextActivity().getAction());
        bar.google.getImageView().performLongClick();
        assertEquals(Intent.ACTION_WEB_SEARCH, nextActivity().getAction());
        bar.appsSwitcher.getImageView().performLongClick();
        assertEquals(ActivityMain.class.getName(), nextActivity().getComponent().getClassName());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Ring and brightness long presses change state instead of opening a page: the normal
        // ringer goes to vibrate and manual brightness goes to automatic.
        bar.ring.getImageView().performLongClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        bar.brightness.getImageView().performLongClick();
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void googleAndWhatsAppFieldsSendTheTypedTextAndClose() {
        TouchBarService bar = startBar();

        // Opening the search field sets typingDetected. Sending the search clears the text, hides
        // the field and clears the flag.
        bar.google.getImageView().performClick();
        assertEquals(View.VISIBLE, bar.google.getEditText().getVisibility());
        assertTrue(bar.typingDetected);
        bar.google.getEditText().setText("touch bar");
        // onEditorAction with the IME action stands in for the keyboard's search key, and the
        // typed text goes out as SearchManager.QUERY.
        bar.google.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = nextActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("touch bar", search.getStringExtra(SearchManager.QUERY));
        assertEquals(View.GONE, bar.google.getEditText().getVisibility());
        assertEquals("", bar.google.getEditText().getText().toString());
        assertFalse(bar.typingDetected);

        bar.whatsapp.getImageView().performClick();
        bar.whatsapp.getEditText().setText("hello");
        // The send action makes an ACTION_SEND addressed to one package, with the typed text as
        // EXTRA_TEXT.
        bar.whatsapp.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEND);
        Intent send = nextActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(View.GONE, bar.whatsapp.getEditText().getVisibility());
    }

    private static void layOut(TouchBarService bar) {
        // The bar is measured exactly 1080 wide with a height of at most 600, then laid out at the
        // measured height. This gives the pager and RecyclerView real bounds.
        bar.touchBar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        bar.touchBar.layout(0, 0, 1080, bar.touchBar.getMeasuredHeight());
    }

    private View subDockItem(TouchBarService bar, int position) {
        layOut(bar);
        // Laying out again first makes the RecyclerView bind holders for its current adapter.
        // Without that, findViewHolderForAdapterPosition finds no holder.
        return bar.subDock.findViewHolderForAdapterPosition(position).itemView;
    }

    private String label(View item) {
        TextView label = item.findViewById(R.id.sub_dock_label);
        // null stands for a hidden label, so tests can check the names-off setting.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    @Test
    public void appsSwitcherListsTheChosenAppsAndATapOpensOne() {
        TestApps.install("com.example.alpha", "Alpha");
        TestApps.install("com.example.beta", "Beta");
        prefs.putStringSet(key(R.string.apps_switcher_key), new HashSet<>(Arrays.asList("com.example.alpha", "com.example.beta"))).commit();
        TouchBarService bar = startBar();

        bar.appsSwitcher.getImageView().performClick();
        assertEquals(View.VISIBLE, bar.subDock.getVisibility());
        assertEquals(2, bar.subDock.getAdapter().getItemCount());
        // The saved set holds both packages, and the list is expected to show Beta at position 0
        // and open alpha from position 1.
        assertEquals("Beta", label(subDockItem(bar, 0)));
        subDockItem(bar, 1).performClick();
        assertEquals("com.example.alpha", nextActivity().getComponent().getPackageName());
        bar.appsSwitcher.getImageView().performClick();
        assertEquals(View.GONE, bar.subDock.getVisibility());

        // Turning names off takes effect on the next open without restarting the bar.
        prefs.putBoolean(key(R.string.apps_switcher_names_key), false).commit();
        bar.appsSwitcher.getImageView().performClick();
        assertNull(label(subDockItem(bar, 0)));
    }

    @Test
    public void appsSwitcherOpensNothingWhileNoAppsWereSaved() {
        TouchBarService bar = startBar();
        // No saved set and an empty saved set both leave the sub dock closed.
        bar.appsSwitcher.getImageView().performClick();
        assertEquals(View.GONE, bar.subDock.getVisibility());
        prefs.putStringSet(key(R.string.apps_switcher_key), new HashSet<String>()).commit();
        bar.appsSwitcher.getImageView().performClick();
        assertEquals(View.GONE, bar.subDock.getVisibility());
    }

    @Test
    public void phoneButtonListsStarredContactsAndATapCallsThatContact() {
        // Ann is starred and Bob is not, so only Ann is listed.
        TestApps.contacts("Ann", "555-0100", "1", "Bob", "555-0199", "0");
        prefs.putString(key(R.string.primary_one_key), "phone").commit();
        TouchBarService bar = startBar();

        bar.phone.getImageView().performClick();
        assertEquals(1, bar.subDock.getAdapter().getItemCount());
        View ann = subDockItem(bar, 0);
        assertEquals("Ann", label(ann));
        // A tap places an ACTION_CALL with a tel: URI built from the contact's number.
        ann.performClick();
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0100", call.getDataString());

        bar.phone.getImageView().performLongClick();
        assertEquals(Intent.ACTION_DIAL, nextActivity().getAction());
    }

    @Test
    public void musicButtonsSendMediaKeysToThePlayerAndALongPressChoosesIt() {
        // A media-button receiver the chooser can list under the label Player.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.MediaButtons";
        player.nonLocalizedLabel = "Player";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), player);
        TouchBarService bar = startBar();

        bar.previous.getImageView().performClick();
        bar.playPause.getImageView().performClick();
        bar.next.getImageView().performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
        // Six broadcasts for three taps, two per key, so the key index is i / 2: i = 0 and 1 are
        // previous, 4 and 5 are next. With no saved player they go to a fixed default package.
        assertEquals(6, sent.size());
        for (int i = 0; i < 6; i++) {
            KeyEvent event = sent.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.get(i).getAction());
            assertEquals("com.google.android.music", sent.get(i).getPackage());
            assertEquals(keys[i / 2], event.getKeyCode());
        }

        // A long press on the player icon lists the receivers found. Choosing one saves its
        // package and starts the service again.
        bar.musicPlayerIcon.performLongClick();
        assertEquals(View.VISIBLE, bar.subDock.getVisibility());
        View item = subDockItem(bar, 0);
        assertEquals("Player", label(item));
        item.performClick();
        assertEquals("com.example.player", app.getSharedPreferences("TouchBarPreference", 0).getString(key(R.string.music_player_key), null));
        assertEquals(TouchBarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A new bar reads the saved player, and its first next-key broadcast, at index 6, is
        // addressed to it.
        bar = startBar();
        bar.next.getImageView().performClick();
        assertEquals("com.example.player", shadowOf(app).getBroadcastIntents().get(6).getPackage());
    }

    @Test
    public void appDetectorDockShowsTheAppInFrontScrollsToItsDockAndCollapsesForABlacklistedApp() {
        TestApps.install("com.example.reader", "Reader");
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The record spans from 0 to a very large timestamp, so any queried range overlaps it.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.reader").setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(1000).build());
        // The per-app dock key is the prefix plus the package. The value is a label, then @, then
        // the music dock name.
        prefs.putString(key(R.string.dock_per_app_key) + "com.example.reader", "Reader@" + key(R.string.music)).commit();
        TouchBarService bar = startBar();
        // Advances the main looper by one second so the bar's scheduled work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(bar.onScreenApp.getDrawable());
        // The bar is expected to show the app's icon and scroll to page 3 for the reader's saved
        // dock.
        assertEquals(3, bar.dockPager.getCurrentItem());
        assertEquals(View.VISIBLE, bar.dockPager.getVisibility());

        // Blacklisting the app in front hides the docks after the next second.
        prefs.putStringSet(key(R.string.blacklist_key), new HashSet<>(Arrays.asList("com.example.reader"))).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.dockPager.getVisibility());
    }

    @Test
    public void widgetDockHostsTheSavedWidget() {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        info.minHeight = 120;
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, info);
        prefs.putInt(key(R.string.widget_dock_key), 7).commit();
        // This test adds a start command, unlike startBar, and the widget host is expected to be
        // listening afterwards.
        TouchBarService bar = Robolectric.buildService(TouchBarService.class).create().startCommand(0, 1).get();
        layOut(bar);

        assertEquals(1, bar.widgetLayout.getChildCount());
        assertEquals(7, ((AppWidgetHostView) bar.widgetLayout.getChildAt(0)).getAppWidgetId());
        assertTrue(shadowOf(bar.appWidgetHost).isListening());
        bar.dockPager.setCurrentItem(bar.dockPager.getAdapter().getItemPosition(bar.widgetView), false);
        // The widget's minHeight of 120 becomes the pager height while the widget page is shown.
        assertEquals(120, bar.dockPager.getLayoutParams().height);

        // With an id that has no bound widget, the widget page still opens and the docks stay
        // visible.
        prefs.putInt(key(R.string.widget_dock_key), 8).commit();
        bar = startBar();
        bar.dockPager.setCurrentItem(bar.dockPager.getAdapter().getItemPosition(bar.widgetView), false);
        assertEquals(View.VISIBLE, bar.dockPager.getVisibility());
    }
}
