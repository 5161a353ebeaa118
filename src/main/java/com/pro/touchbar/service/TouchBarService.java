/*
 * Runs as an accessibility service that keeps an overlay bar at the bottom of the screen. The bar
 * holds swipeable dock pages: quick-setting buttons, media keys, a hosted app widget and the icon
 * of the most recently used app, plus optional slider and edge handles that show or hide it.
 * onCreate registers settings observers and broadcast receivers, then addTouchBar reads
 * SharedPreferences, fills ViewPagerAdapter through setDocks and adds the windows with parameters
 * chosen by the compact mode (none, slide left or slide right). Handle gestures go through
 * onSlideUpDown, button taps through the adapter's and the service's click handlers, and outside
 * touches start delayed auto-hide runnables. Button fields stay null when their button is on no
 * dock, so most updates that use them sit in try blocks that swallow the exception.
 */
package com.pro.touchbar.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.SearchManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pro.touchbar.DimensionConverter;
import com.pro.touchbar.R;
import com.pro.touchbar.adapter.AppShortcutsAdapter;
import com.pro.touchbar.adapter.ContactsAdapter;
import com.pro.touchbar.adapter.MusicPlayersAdapter;
import com.pro.touchbar.adapter.Updater;
import com.pro.touchbar.custom.ButtonLayout;
import com.pro.touchbar.custom.ExpandableButton;
import com.pro.touchbar.custom.GoogleButton;
import com.pro.touchbar.ui.ActivityMain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The service is itself the click, long-click and touch listener for the music icon, the slide
 * handles, the slider and the two edges, while dock buttons use ViewPagerAdapter as their
 * listener. Most state lives in package-private fields shared between the dock builders, the
 * listeners and the observers below.
 */
public class TouchBarService extends AccessibilityService
        implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    /**
     * Name of the SharedPreferences file that both editor and preferences open in MODE_PRIVATE;
     * every setting read in this class comes from it.
     */
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    Context context;
    LayoutInflater inflater;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * touchBar is the root view of the bar window. It is added once through enableOnLockscreen and
     * afterwards only relaid out, except that the camera button removes it and onSlideUpDown adds
     * it back.
     */
    View touchBar, widgetView;
    ViewGroup widgetLayout;
    AppWidgetManager appWidgetManager;
    AppWidgetHost appWidgetHost;
    AppWidgetProviderInfo appWidgetProviderInfo;
    AppWidgetHostView appWidgetHostView;
    /**
     * Stored widget id, read from the widget dock preference with 0 as the default; the
     * page-scroll listener treats 0 as no widget.
     */
    int appWidgetId;
    View musicView;
    View primaryView, secondaryView, terziaryView, appView;
    View slideCenterLayout, edgeLeftLayout, edgeRightLayout;
    ViewPager dockPager;
    LinearLayout.LayoutParams dockParams;
    /**
     * Pixel height for 48dp, set in addTouchBar. It is the pager height on non-widget pages and
     * the y offset of the slider and edges, so those handles sit on top of the bar.
     */
    int touchBarHeight;
    LinearLayout primary, secondary, terziary;
    /**
     * Per-dock switches read from the dock key plus "_visibility", with true as the default;
     * setDocks builds a dock only when its switch is on.
     */
    boolean primaryVisibility, secondaryVisibility, terziaryVisibility;
    boolean widgetVisibility, appDetectorVisibility, musicVisibility;
    RecyclerView subDock;
    /**
     * dock0 to dock5 hold the dock keys read from preference keys "0" to "5"; their order is the
     * page order in the pager.
     */
    String dock0;
    String dock1;
    String dock2;
    String dock3;
    String dock4;
    String dock5;
    ViewPagerAdapter dockViewPagerAdapter;
    /**
     * params belongs to the bar window and is replaced by setSlideParams and fullWidth.
     * sliderParams, edgeLeftParams and edgeRightParams are set only by showSlide, showEdgeLeft and
     * showEdgeRight, so they stay null unless those handles were shown.
     */
    WindowManager.LayoutParams params, sliderParams, edgeLeftParams, edgeRightParams;
    WindowManager windowManager;
    /**
     * lastTouchY keeps the raw Y of the previous touch event for onSlideUpDown; slideCompact is
     * the 16dp width of the bar window in slide modes; edgeWidthInt and edgeHeightInt size both
     * edge handles in pixels.
     */
    int initialX, initialY, slideCompact, edgeWidthInt, edgeHeight, edgeHeightInt, firstTouchY, lastTouchY;
    float initialTouchX, initialTouchY, downX, downY;
    PackageManager packageManager;
    String primaryOne, primaryTwo, primaryThree, primaryFour;
    String secondaryOne, secondaryTwo, secondaryThree, secondaryFour;
    String terziaryOne, terziaryTwo, terziaryThree, terziaryFour;
    boolean enableVibration;
    AudioManager audioManager;
    WifiManager wifiManager;
    BluetoothAdapter bluetoothAdapter;
    ImageView slideCenter, edgeLeft, edgeRight, slideLeft, slideRight, musicPlayerIcon, onScreenApp;
    boolean edgeLeftChecked, edgeRightChecked, sliderChecked, enableOnLockscreen;
    /**
     * compactModeString is compared with the none, slide_left and slide_right keys throughout; a
     * stored value matching none of them leaves params unset in addTouchBar, and no bar window is
     * added.
     */
    String compactModeString, musicPlayer, onScreenAppStored, dockPerApp;
    /**
     * outsideTouchDetected is set by an ACTION_OUTSIDE event and cleared by any dock-button click
     * or long click; typingDetected is true while a text field is open. autoHideSlide and
     * autoHideDefault act only when the first is true and the second false.
     */
    boolean autoHideBoolean, outsideTouchDetected, typingDetected;
    String autoHideDelayString, touchbarBgColor, edgeColor;
    /**
     * Cached system values: brightnessmode and brightnessLevel keep their last successful read
     * when tryBrightness or tryBrightnessLevel fails, and streamMusic is refreshed by setMedia and
     * reveal.
     */
    int brightnessmode, autoRotation, streamMusic, streamMusicMax, brightnessLevel, progressRing;
    /**
     * flashlightOn is the torch state shown on the flashlight button; flashCamera keeps the Camera
     * opened to turn the torch on, so the same instance can later be stopped and released.
     */
    boolean flashlightOn;
    Camera flashCamera;
    GradientDrawable edgeLeftShape, edgeRightShape, slideLeftBgShape, slideRightBgShape;
    LinearLayout.LayoutParams layoutParams;
    ExpandableButton appsSwitcher, wifi, bluetooth, rotation, brightness, sound, ring, whatsapp;
    GoogleButton google;
    ExpandableButton camera, flashlight, phone, airplane, data;
    ButtonLayout previous, playPause, next;
    Drawable iconPlayer, iconDetected;
    CharSequence[] entries, entryValues;
    /**
     * Receiver and filter fields are kept so onDestroy and the ring button can unregister the same
     * instances that were registered.
     */
    MusicPlayerReceiver musicPlayerReceiver;
    IntentFilter musicFilter;
    List<ResolveInfo> pkgAppsList;
    Updater updater;
    Notification notification;
    BluetoothStateReceiver bluetoothStateReceiver;
    IntentFilter bluetoothFilter;
    /**
     * Each auto-hide call replaces handler with a new Handler; runnables posted earlier are not
     * removed and still run when their delay ends.
     */
    Handler handler;
    RingerModeReceiver ringerModeReceiver;
    String[] appsSwitcherPackages;
    String[] blacklistPackages;
    String[] split;
    String secondSubString;
    IntentFilter ringerFilter;
    Set<String> appsSwitcherApps;
    Set<String> blacklist;
    Vibrator vibrator;
    WifiStateReceiver wifiStateReceiver;
    IntentFilter wifiFilter;
    /**
     * The observers are built with a Handler created along with the service object, and onChange
     * is delivered through it. rotation is null when no dock holds a rotation button; the
     * NullPointerException that follows is caught and ignored, as in the observers below.
     */
    private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (rotation.getImageView() != null) {
                    setRotation();
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Fires when the brightness mode setting changes and redraws the brightness icon through
     * setBrightness.
     */
    private ContentObserver brightnessObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (brightness.getImageView() != null) {
                    setBrightness();
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Keeps the brightness seek bar on the 0 to 255 scale and in step with the stored level when
     * the level setting changes.
     */
    private ContentObserver brightnessLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (brightness.getSeekBar() != null) {
                    // Max is set before progress, since setProgress clamps to the current maximum.
                    brightness.getSeekBar().setMax(255);
                    tryBrightnessLevel();
                    brightness.getSeekBar().setProgress(brightnessLevel);
                }
                if (brightness.getImageView() != null) {
                    // The icon follows setBrightness: the adaptive icon in automatic mode, and its
                    // level bands in manual mode.
                    setBrightness();
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Registered on the whole Settings.System table, so a change to any system setting redraws the
     * media icon from the current music volume.
     */
    private ContentObserver soundObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (sound.getImageView() != null) {
                    setMedia();
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Uses the streamMusic field instead of reading the volume, so the progress shown is the value
     * last stored by setMedia or reveal. Max is set first so the progress is not clamped to an
     * older maximum.
     */
    private ContentObserver soundLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (sound.getSeekBar() != null) {
                    sound.getSeekBar().setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    sound.getSeekBar().setProgress(streamMusic);
                }
            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Reads both the maximum and the current ring volume on each change, so the ring seek bar
     * follows the stream even though no code here sets its progress when it opens.
     */
    private ContentObserver ringLevelObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                if (ring.getSeekBar() != null) {
                    ring.getSeekBar().setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                    ring.getSeekBar().setProgress(audioManager.getStreamVolume(AudioManager.STREAM_RING));
                }
            } catch (Exception ignored) {
            }
        }
    };

    public TouchBarService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base call also invokes onStart, which starts the widget host listening. The service
        // then runs in the foreground under notification id 1 with a minimum-priority
        // notification, and START_STICKY asks the system to recreate it after it is killed.
        super.onStartCommand(intent, flags, startId);

        notification = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name_complete))
                .setTicker(getResources().getString(R.string.app_name_complete))
                .setContentText(getResources().getString(R.string.app_name_complete))
                .setPriority(Notification.PRIORITY_MIN)
                .build();

        startForeground(1, notification);

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // context is the service itself; it must be set before startContentAndReceiver, which
        // reaches system services and registers receivers through it.
        context = this;
        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();

        startContentAndReceiver();
    }

    /**
     * Order matters here: audioManager is set before the observers that read it are registered,
     * and preferences, windowManager and inflater are set before addTouchBar uses them.
     */
    private void startContentAndReceiver() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reading with default 0 means a missing setting counts as auto-rotation off.
        autoRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, brightnessObserver);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessLevelObserver);
        // soundObserver and soundLevelObserver listen to all of Settings.System with descendants,
        // so they fire on any system setting change, not only volume.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);

        ringerModeReceiver = new RingerModeReceiver();
        ringerFilter = new IntentFilter();
        // Priority 1000 places the ringer receiver early among receivers of an ordered broadcast;
        // RINGER_MODE_CHANGED_ACTION makes RingerModeReceiver redraw the ring icon.
        ringerFilter.setPriority(1000);
        ringerFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        ringerFilter.addAction(AudioManager.EXTRA_RINGER_MODE);
        context.registerReceiver(ringerModeReceiver, ringerFilter);

        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, ringLevelObserver);

        musicPlayerReceiver = new MusicPlayerReceiver();
        musicFilter = new IntentFilter();
        musicFilter.setPriority(1000);
        // SCO audio state broadcasts are the only action that reaches MusicPlayerReceiver, which
        // sets up the play/pause icon updates.
        musicFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        registerReceiver(musicPlayerReceiver, musicFilter);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        packageManager = getPackageManager();
        preferences = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // addTouchBar builds and adds every window; it runs last because it needs all the services
        // and the preferences set above.
        addTouchBar(inflater);
    }

    /**
     * Reads appearance and mode preferences, builds the dock pages and adds the bar and its
     * handles as windows. Handle views get this service as touch listener so their gestures reach
     * onTouch. A stored colour that Color.parseColor cannot read throws IllegalArgumentException
     * and stops the build at that point.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addTouchBar(LayoutInflater inflater) {

        touchBar = inflater.inflate(R.layout.touch_bar, null);
        subDock = touchBar.findViewById(R.id.sub_dock);

        // Edge defaults: 20 px wide; the height falls back from edge_height_key to the edge_height
        // preference and from there to 0.
        edgeColor = preferences.getString(getResources().getString(R.string.edges_color_key), "#20CCCCCC");
        edgeWidthInt = preferences.getInt(getResources().getString(R.string.edge_width_key), 20);
        edgeHeight = preferences.getInt(getResources().getString(R.string.edge_height), 0);
        edgeHeightInt = preferences.getInt(getResources().getString(R.string.edge_height_key), edgeHeight);

        slideCenterLayout = inflater.inflate(R.layout.slide_center_layout, null);
        slideCenter = slideCenterLayout.findViewById(R.id.slide_center);
        // MULTIPLY tints the slider image with the edge colour.
        slideCenter.setColorFilter(Color.parseColor(edgeColor), PorterDuff.Mode.MULTIPLY);
        slideCenter.setOnTouchListener(this);

        edgeLeftLayout = inflater.inflate(R.layout.edge_left_layout, null);
        edgeLeft = edgeLeftLayout.findViewById(R.id.edge_left);
        edgeLeft.setLayoutParams(new RelativeLayout.LayoutParams(edgeWidthInt, edgeHeightInt));
        // The cast needs the layout to give the edge a GradientDrawable background; setColor
        // changes the fill while the shape set in the layout stays.
        edgeLeftShape = (GradientDrawable) edgeLeft.getBackground();
        edgeLeftShape.setColor(Color.parseColor(edgeColor));
        edgeLeft.setOnTouchListener(this);

        edgeRightLayout = inflater.inflate(R.layout.edge_right_layout, null);
        edgeRight = edgeRightLayout.findViewById(R.id.edge_right);
        edgeRight.setLayoutParams(new RelativeLayout.LayoutParams(edgeWidthInt, edgeHeightInt));
        edgeRightShape = (GradientDrawable) edgeRight.getBackground();
        edgeRightShape.setColor(Color.parseColor(edgeColor));
        edgeRight.setOnTouchListener(this);

        edgeLeftChecked = preferences.getBoolean(getResources().getString(R.string.edge_left_key), false);
        sliderChecked = preferences.getBoolean(getResources().getString(R.string.slide_center_key), false);
        edgeRightChecked = preferences.getBoolean(getResources().getString(R.string.edge_right_key), false);
        compactModeString = preferences.getString(getResources().getString(R.string.compact_modes_key), getResources().getString(R.string.none_key));
        autoHideBoolean = preferences.getBoolean(getResources().getString(R.string.auto_hide_key), false);
        autoHideDelayString = preferences.getString(getResources().getString(R.string.auto_hide_delay_key), getResources().getString(R.string.auto_hide_delay_default_value));

        touchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE arrives only because the bar window carries
                // FLAG_WATCH_OUTSIDE_TOUCH. It marks the touch as outside and, with auto-hide on,
                // posts the delayed hide that fits the current mode. Returning false leaves the
                // event to other handlers.
                if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    outsideTouchDetected = true;
                    if (autoHideBoolean) {
                        if (compactModeString.equals(getResources().getString(R.string.none_key))) {
                            hideNoneCompactMode(autoHideDelayString);
                        } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key)) ||
                                compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                            autoHideSlide(autoHideDelayString);
                        }
                    }
                }
                return false;
            }
        });

        // DimensionConverter turns the "48dp" string into a size for the current display metrics;
        // the result is truncated to an int.
        touchBarHeight = (int) DimensionConverter.stringToDimension("48dp", getResources().getDisplayMetrics());
        dockViewPagerAdapter = new ViewPagerAdapter();
        dockPager = touchBar.findViewById(R.id.dock_pager);
        touchbarBgColor = preferences.getString(getResources().getString(R.string.background_color_key), "#2D2E32");
        dockPager.setBackgroundColor(Color.parseColor(touchbarBgColor));
        // An off-screen limit of 6 covers all six possible dock pages, so page views are kept
        // attached instead of being destroyed and re-added while swiping.
        dockPager.setOffscreenPageLimit(6);
        // dockParams is the pager's own layout params object; the scroll listener changes it in
        // place and reapplies it with setLayoutParams.
        dockParams = (LinearLayout.LayoutParams) dockPager.getLayoutParams();
        dockPager.setAdapter(dockViewPagerAdapter);
        dockPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll step: any open sub-dock is closed and the pager is sized
                // for the page at position, the widget's minHeight on the widget page and 48dp
                // elsewhere. The slider offset or the slide handle height is set to the same
                // value.
                closeSubDock();
                // The widget page is recognised by identity: the view at position is compared with
                // the view tagged with the widget string.
                if (dockViewPagerAdapter.getView(position) == dockPager.findViewWithTag(getResources().getString(R.string.widget))) {
                    // An appWidgetId of 0 means no widget id was saved, and no provider info means
                    // the widget's app is gone; then the height is left as it is.
                    if (appWidgetId != 0 && appWidgetProviderInfo != null) {
                        // minHeight is the provider's declared minimum height, used as the pager
                        // height while the widget page is shown.
                        dockParams.height = appWidgetProviderInfo.minHeight;
                        dockPager.setLayoutParams(dockParams);
                        if (compactModeString.equals(getResources().getString(R.string.none_key))) {
                            if (sliderChecked) {
                                sliderParams.y = appWidgetProviderInfo.minHeight;
                                windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                            }
                        } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key))) {
                            slideLeft.getLayoutParams().height = appWidgetProviderInfo.minHeight;
                        } else if (compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                            slideRight.getLayoutParams().height = appWidgetProviderInfo.minHeight;
                        }
                    }
                } else {
                    dockParams.height = touchBarHeight;
                    dockPager.setLayoutParams(dockParams);
                    if (compactModeString.equals(getResources().getString(R.string.none_key))) {
                        if (sliderChecked) {
                            sliderParams.y = touchBarHeight;
                            windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                        }
                    } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key))) {
                        slideLeft.getLayoutParams().height = touchBarHeight;
                    } else if (compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                        slideRight.getLayoutParams().height = touchBarHeight;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Visibility keys are the dock key plus "_visibility"; a dock switched off gets no page at
        // all.
        primaryVisibility = preferences.getBoolean(getResources().getString(R.string.first_buttons_dock_key) + "_visibility", true);
        secondaryVisibility = preferences.getBoolean(getResources().getString(R.string.second_buttons_dock_key) + "_visibility", true);
        terziaryVisibility = preferences.getBoolean(getResources().getString(R.string.third_buttons_dock_key) + "_visibility", true);
        musicVisibility = preferences.getBoolean(getResources().getString(R.string.music_key) + "_visibility", true);
        widgetVisibility = preferences.getBoolean(getResources().getString(R.string.widget_key) + "_visibility", true);
        appDetectorVisibility = preferences.getBoolean(getResources().getString(R.string.app_detector_key) + "_visibility", true);

        // Each slot key "0" to "5" names the dock for that page; the defaults give first, second
        // and third buttons, music, widget and app detector. setDocks appends pages in slot order,
        // so a hidden dock leaves no gap and later docks move up.
        dock0 = preferences.getString("0", getResources().getString(R.string.first_buttons_dock_key));

        setDocks(dock0);

        dock1 = preferences.getString("1", getResources().getString(R.string.second_buttons_dock_key));

        setDocks(dock1);

        dock2 = preferences.getString("2", getResources().getString(R.string.third_buttons_dock_key));

        setDocks(dock2);

        dock3 = preferences.getString("3", getResources().getString(R.string.music_key));

        setDocks(dock3);

        dock4 = preferences.getString("4", getResources().getString(R.string.widget_key));

        setDocks(dock4);

        dock5 = preferences.getString("5", getResources().getString(R.string.app_detector_key));

        setDocks(dock5);

        // The page list was filled after setAdapter, so notifyDataSetChanged makes the pager pick
        // up the new count.
        dockViewPagerAdapter.notifyDataSetChanged();

        // slideCompact is the 16dp width of the bar window in both slide modes.
        slideCompact = (int) DimensionConverter.stringToDimension("16dp", getResources().getDisplayMetrics());
        slideLeft = touchBar.findViewById(R.id.slide_left);
        slideLeft.setOnClickListener(this);
        slideRight = touchBar.findViewById(R.id.slide_right);
        slideRight.setOnClickListener(this);

        // slideColor reads the backgrounds of slideLeft and slideRight, so it can only run once
        // both views have been found.
        slideColor();

        // In none mode the enabled handles are added before the bar window, and both slide handles
        // are hidden since the full-width pager is shown. FLAG_LAYOUT_NO_LIMITS lets the bar
        // window extend past the screen decorations; the TYPE_PHONE set here is replaced in
        // enableOnLockscreen.
        if (compactModeString.equals(getResources().getString(R.string.none_key))) {
            if (edgeLeftChecked) {
                showEdgeLeft();
            }
            if (sliderChecked) {
                showSlide();
            }
            if (edgeRightChecked) {
                showEdgeRight();
            }

            slideLeft.setVisibility(View.GONE);
            slideRight.setVisibility(View.GONE);

            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.BOTTOM;
            params.x = 0;
            params.y = 0;
            enableOnLockscreen();

        } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key))) {

            // The pager starts hidden, so only the slide handle shows, in a window 16dp wide at
            // the bottom-left corner.
            dockPager.setVisibility(View.GONE);

            slideLeft.setVisibility(View.VISIBLE);
            slideRight.setVisibility(View.GONE);

            // setSlideParams creates params, so it must run before the gravity is set on it.
            setSlideParams();
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;

            enableOnLockscreen();
        } else if (compactModeString.equals(getResources().getString(R.string.slide_right_key))) {

            // Mirror of the slide-left setup, anchored at the bottom-right corner.
            dockPager.setVisibility(View.GONE);

            slideLeft.setVisibility(View.GONE);
            slideRight.setVisibility(View.VISIBLE);

            setSlideParams();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

            enableOnLockscreen();
        }
    }

    public void showSlide() {
        // Adds the slider as its own 16dp-high window, centred at the bottom and raised by
        // touchBarHeight so it sits on top of the bar.
        sliderParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                (int) DimensionConverter.stringToDimension("16dp", getResources().getDisplayMetrics()),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        sliderParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        sliderParams.x = 0;
        sliderParams.y = touchBarHeight;
        // On API levels above N_MR1 overlays are added as TYPE_APPLICATION_OVERLAY; below that
        // TYPE_SYSTEM_ERROR is used when the lockscreen preference is on, and TYPE_PHONE
        // otherwise. The same choice repeats in every method that adds or relays out a window.
        enableOnLockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Android Versions >= 8
            sliderParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(slideCenterLayout, sliderParams);
        } else if (enableOnLockscreen) { // Android Versions < 8
            sliderParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowManager.addView(slideCenterLayout, sliderParams);
        } else {
            sliderParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(slideCenterLayout, sliderParams);
        }
    }

    public void showEdgeLeft() {
        // Adds the left edge handle, edgeWidthInt by edgeHeightInt pixels, at the bottom-left
        // corner raised by touchBarHeight.
        edgeLeftParams = new WindowManager.LayoutParams(
                edgeWidthInt,
                edgeHeightInt,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        edgeLeftParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        edgeLeftParams.x = 0;
        edgeLeftParams.y = touchBarHeight;
        enableOnLockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Android Versions >= 8
            edgeLeftParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(edgeLeftLayout, edgeLeftParams);
        } else if (enableOnLockscreen) { // Android Versions < 8
            edgeLeftParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowManager.addView(edgeLeftLayout, edgeLeftParams);
        } else {
            edgeLeftParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(edgeLeftLayout, edgeLeftParams);
        }
    }

    public void showEdgeRight() {
        // Adds the right edge handle with the same size and offset as the left one, anchored at
        // the bottom-right corner.
        edgeRightParams = new WindowManager.LayoutParams(
                edgeWidthInt,
                edgeHeightInt,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        edgeRightParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        edgeRightParams.x = 0;
        edgeRightParams.y = touchBarHeight;
        enableOnLockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Android Versions >= 8
            edgeRightParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(edgeRightLayout, edgeRightParams);
        } else if (enableOnLockscreen) { // Android Versions < 8
            edgeRightParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowManager.addView(edgeRightLayout, edgeRightParams);
        } else {
            edgeRightParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(edgeRightLayout, edgeRightParams);
        }
    }

    public void setSlideParams() {

        // Replaces params with a new object on each call, so gravity and type must be set again
        // afterwards, as addTouchBar and compactWidth do. The width is slideCompact, the height
        // wraps the content, and FLAG_WATCH_OUTSIDE_TOUCH keeps outside touches reaching the
        // auto-hide listener.
        params = new WindowManager.LayoutParams(
                slideCompact,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = 0;
    }

    private void slideColor() {
        // Fills both slide handle backgrounds with the bar colour. compactWidth and fullWidth call
        // it after each setBackground on a handle, so the newly set drawable also gets the bar
        // colour.
        slideLeftBgShape = (GradientDrawable) slideLeft.getBackground();
        slideRightBgShape = (GradientDrawable) slideRight.getBackground();
        slideLeftBgShape.setColor(Color.parseColor(touchbarBgColor));
        slideRightBgShape.setColor(Color.parseColor(touchbarBgColor));
    }

    public void enableOnLockscreen() {
        // Adds the bar window with params and re-reads the lockscreen preference on each call.
        // addView on a view that is still attached throws, which is why onSlideUpDown checks
        // isAttachedToWindow before calling this.
        enableOnLockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Android Versions >= 8
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.addView(touchBar, params);
        } else if (enableOnLockscreen) { // Android Versions < 8
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowManager.addView(touchBar, params);
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.addView(touchBar, params);
        }
    }

    public void enableOnLockscreenUpdate() {
        // Same window type choice as enableOnLockscreen, but it relays out the bar that is already
        // attached, using the current params; compactWidth and fullWidth call it after rebuilding
        // params.
        enableOnLockscreen = preferences.getBoolean(getResources().getString(R.string.lockscreen_key), false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Android Versions >= 8
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.updateViewLayout(touchBar, params);
        } else if (enableOnLockscreen) { // Android Versions < 8
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowManager.updateViewLayout(touchBar, params);
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.updateViewLayout(touchBar, params);
        }
    }

    public void enableVibration() {
        // The vibration preference is read on every call, so changing it takes effect without
        // restarting the service; the buzz lasts 50 ms.
        enableVibration = preferences.getBoolean(getResources().getString(R.string.vibration_key), false);
        if (enableVibration) {
            vibrator.vibrate(50);
        }
    }

    /**
     * No accessibility events are handled; the bar is driven by its own views, observers and
     * receivers.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {

    }

    /**
     * Maps a dock key to its builder, which appends one page to the adapter. A key whose
     * visibility switch is off, or that matches no dock, adds nothing. The same key stored in two
     * slots builds that dock twice, and the view fields then refer to the later copy.
     */
    public void setDocks(String dock) {

        if (dock.equals(getResources().getString(R.string.first_buttons_dock_key)) && primaryVisibility) {
            setPrimaryDock();

        } else if (dock.equals(getResources().getString(R.string.second_buttons_dock_key)) && secondaryVisibility) {
            setSecondaryDock();

        } else if (dock.equals(getResources().getString(R.string.third_buttons_dock_key)) && terziaryVisibility) {
            setTerziaryDock();

        } else if (dock.equals(getResources().getString(R.string.music_key)) && musicVisibility) {
            setMusicDock();

        } else if (dock.equals(getResources().getString(R.string.widget_key)) && widgetVisibility) {
            setWidgetDock();

        } else if (dock.equals(getResources().getString(R.string.app_detector_key)) && appDetectorVisibility) {
            setAppDetection();

        }
    }

    private void setPrimaryDock() {
        // The inflated page is tagged so findViewWithTag can find it, and added as the next page
        // before its button row is filled. Slot defaults are brightness, media, ringtone and
        // google.
        primaryView = inflater.inflate(R.layout.dock_layout_primary, null);
        primaryView.setTag(getResources().getString(R.string.first_buttons_dock));
        dockViewPagerAdapter.addView(primaryView);
        primary = primaryView.findViewById(R.id.dock_layout_primary);
        primaryOne = preferences.getString(getResources().getString(R.string.primary_one_key), "brightness");
        primaryTwo = preferences.getString(getResources().getString(R.string.primary_two_key), "media");
        primaryThree = preferences.getString(getResources().getString(R.string.primary_three_key), "ringtone");
        primaryFour = preferences.getString(getResources().getString(R.string.primary_four_key), "google");
        // removeAllViews clears the row before addPosition inserts at indexes 0 to 3 in turn; each
        // index stays valid only while every earlier slot added a button, because addView cannot
        // insert past the current child count.
        primary.removeAllViews();
        dockViewPagerAdapter.addPosition(primary, primaryOne, 0);
        dockViewPagerAdapter.addPosition(primary, primaryTwo, 1);
        dockViewPagerAdapter.addPosition(primary, primaryThree, 2);
        dockViewPagerAdapter.addPosition(primary, primaryFour, 3);
    }

    private void setSecondaryDock() {
        // Same steps as setPrimaryDock with slot defaults wifi, data, airplane and bluetooth.
        secondaryView = inflater.inflate(R.layout.dock_layout_secondary, null);
        secondaryView.setTag(getResources().getString(R.string.second_buttons_dock));
        dockViewPagerAdapter.addView(secondaryView);
        secondary = secondaryView.findViewById(R.id.dock_layout_secondary);
        secondaryOne = preferences.getString(getResources().getString(R.string.secondary_one_key), "wifi");
        secondaryTwo = preferences.getString(getResources().getString(R.string.secondary_two_key), "data");
        secondaryThree = preferences.getString(getResources().getString(R.string.secondary_three_key), "airplane");
        secondaryFour = preferences.getString(getResources().getString(R.string.secondary_four_key), "bluetooth");
        secondary.removeAllViews();
        dockViewPagerAdapter.addPosition(secondary, secondaryOne, 0);
        dockViewPagerAdapter.addPosition(secondary, secondaryTwo, 1);
        dockViewPagerAdapter.addPosition(secondary, secondaryThree, 2);
        dockViewPagerAdapter.addPosition(secondary, secondaryFour, 3);
    }

    private void setTerziaryDock() {
        // Same steps as setPrimaryDock with slot defaults appsSwitcher, whatsapp, rotation and
        // camera.
        terziaryView = inflater.inflate(R.layout.dock_layout_terziary, null);
        terziaryView.setTag(getResources().getString(R.string.third_buttons_dock));
        dockViewPagerAdapter.addView(terziaryView);
        terziary = terziaryView.findViewById(R.id.dock_layout_terziary);
        terziaryOne = preferences.getString(getResources().getString(R.string.terziary_one_key), "appsSwitcher");
        terziaryTwo = preferences.getString(getResources().getString(R.string.terziary_two_key), "whatsapp");
        terziaryThree = preferences.getString(getResources().getString(R.string.terziary_three_key), "rotation");
        terziaryFour = preferences.getString(getResources().getString(R.string.terziary_four_key), "camera");
        terziary.removeAllViews();
        dockViewPagerAdapter.addPosition(terziary, terziaryOne, 0);
        dockViewPagerAdapter.addPosition(terziary, terziaryTwo, 1);
        dockViewPagerAdapter.addPosition(terziary, terziaryThree, 2);
        dockViewPagerAdapter.addPosition(terziary, terziaryFour, 3);
    }

    private void setMusicDock() {
        // Builds the media page. With no stored player the generic music icon is shown; otherwise
        // setMusicIcon loads that app's icon. The three media buttons are tagged so onClick can
        // tell them apart and send the matching key code.
        musicView = inflater.inflate(R.layout.dock_layout_music, null);
        musicView.setTag(getResources().getString(R.string.music));
        dockViewPagerAdapter.addView(musicView);
        musicPlayer = preferences.getString(getResources().getString(R.string.music_player_key), null);
        musicPlayerIcon = musicView.findViewById(R.id.music_player_icon);
        musicPlayerIcon.setOnClickListener(this);
        musicPlayerIcon.setOnLongClickListener(this);
        if (musicPlayer != null) {
            setMusicIcon();
        } else {
            musicPlayerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
        }
        previous = musicView.findViewById(R.id.previous);
        previous.setDrawable(getResources().getDrawable(R.drawable.ic_previous));
        previous.getImageView().setTag("previous");
        previous.getImageView().setOnClickListener(this);
        playPause = musicView.findViewById(R.id.pause);
        playPause.setDrawable(getResources().getDrawable(R.drawable.ic_play));
        playPause.getImageView().setTag("play_pause");
        playPause.getImageView().setOnClickListener(this);
        next = musicView.findViewById(R.id.next);
        next.setDrawable(getResources().getDrawable(R.drawable.ic_next));
        next.getImageView().setTag("next");
        next.getImageView().setOnClickListener(this);
    }

    private void setWidgetDock() {
        // Hosts the stored app widget on its own page; the host id comes from a resource id. When
        // the id is missing, the provider is gone or binding fails, the exception is swallowed and
        // the page stays empty.
        widgetView = inflater.inflate(R.layout.dock_layout_widget, null);
        widgetView.setTag(getResources().getString(R.string.widget));
        dockViewPagerAdapter.addView(widgetView);
        widgetLayout = widgetView.findViewById(R.id.widget_layout);
        appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetHost = new AppWidgetHost(this, R.id.APPWIDGET_HOST_ID);
        appWidgetId = preferences.getInt(getResources().getString(R.string.widget_dock_key), 0);
        appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        try {
            appWidgetHostView = appWidgetHost.createView(this, appWidgetId, appWidgetProviderInfo);
            appWidgetHostView.setAppWidget(appWidgetId, appWidgetProviderInfo);
            widgetLayout.addView(appWidgetHostView);
        } catch (Exception ignored) {
        }
    }

    private void setAppDetection() {
        // Builds the app detector page and starts an Updater with a runnable that finds the most
        // recently used app, shows its icon, hides the bar when that app is blacklisted and moves
        // the pager to the dock stored for that app.
        appView = inflater.inflate(R.layout.dock_layout_app_detector, null);
        appView.setTag(getResources().getString(R.string.app_detector));
        dockViewPagerAdapter.addView(appView);
        onScreenApp = appView.findViewById(R.id.on_screen_app);
        updater = new Updater(
                new Runnable() {
                    @Override
                    public void run() {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                            long time = System.currentTimeMillis();
                            // The query spans the last 1000 * 1000 ms, about 16.7 minutes, in
                            // daily buckets. Without usage access granted the list comes back
                            // empty, and onScreenAppStored keeps its previous value.
                            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
                            if (stats != null && stats.size() > 0) {
                                // The TreeMap sorts entries by last-used time, so lastKey gives
                                // the newest one; two stats with equal times keep the one later in
                                // the list.
                                SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                                for (UsageStats usageStats : stats) {
                                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                                }
                                if (runningTask != null && !runningTask.isEmpty()) {
                                    onScreenAppStored = runningTask.get(runningTask.lastKey()).getPackageName();
                                }
                            }
                        } else {
                            // Before Lollipop the first entry of the running process list is taken
                            // as the on-screen app.
                            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
                            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                            onScreenAppStored = processes.get(0).processName;
                        }

                        if (onScreenAppStored != null) {

                            try {
                                iconDetected = getPackageManager().getApplicationIcon(onScreenAppStored);
                                onScreenApp.setImageDrawable(iconDetected);
                                // With no stored blacklist the set is null and toArray throws; the
                                // catch then skips the blacklist step, and the icon set just above
                                // stays.
                                blacklist = preferences.getStringSet(getResources().getString(R.string.blacklist_key), null);
                                blacklistPackages = blacklist.toArray(new String[0]);
                                // Matching is by substring, so a blacklist entry hides the bar for
                                // every package name that contains it.
                                if (blacklist.size() > 0 && stringContainsItemFromList(onScreenAppStored, blacklistPackages)) {
                                    if (compactModeString.equals(getResources().getString(R.string.none_key))) {
                                        if (dockPager.getVisibility() == View.VISIBLE) {
                                            if (sliderChecked) {
                                                slideCenter.animate().rotation(180);
                                                sliderParams.y = 0;
                                                windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                                            }
                                            dockPager.setVisibility(View.GONE);
                                        }
                                    } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key)) ||
                                            compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                                        compactWidth();
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            // The per-app dock is stored under the dock_per_app key followed by
                            // the package name. The second "@"-separated field is used as a page
                            // tag: a stored value "A@B" scrolls smoothly to the page whose tag
                            // equals "B".
                            dockPerApp = preferences.getString(getResources().getString(R.string.dock_per_app_key) + onScreenAppStored, null);
                            if (dockPerApp != null) {
                                split = dockPerApp.split("@");
                                secondSubString = split[1];
                                dockPager.setCurrentItem(dockViewPagerAdapter.getItemPosition(dockPager.findViewWithTag(secondSubString)), true);
                            }
                        }
                    }
                }
        );
        updater.startUpdates();
    }

    /**
     * Returns true at the first item that occurs anywhere in inputStr. Example: "com.example.mail"
     * with items {"mail"} gives true, with {"maps"} false; an empty array gives false.
     */
    public static boolean stringContainsItemFromList(String inputStr, String[] items) {
        for (int i = 0; i < items.length; i++) {
            if (inputStr.contains(items[i])) {
                return true;
            }
        }
        return false;
    }

    public void compactWidth() {
        // Shrinks a slide-mode bar to its handle, and only while the pager is visible. The work is
        // posted to the pager's queue, so it runs on the thread that owns the view after the
        // current message.
        if (dockPager.getVisibility() == View.VISIBLE) {
            dockPager.post(new Runnable() {
                @Override
                public void run() {
                    dockPager.setVisibility(View.GONE);
                    // setSlideParams rebuilds params first, the gravity is set on the new object,
                    // and only then does enableOnLockscreenUpdate relay out the window with it.
                    setSlideParams();
                    if (compactModeString.equals(getResources().getString(R.string.slide_left_key))) {
                        slideLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_left));
                        slideLeft.setBackground(getResources().getDrawable(R.drawable.slide_left_bg));
                        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    } else if (compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                        slideRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_right));
                        slideRight.setBackground(getResources().getDrawable(R.drawable.slide_right_bg));
                        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    }
                    closeSubDock();
                    slideColor();
                    enableOnLockscreenUpdate();
                    enableVibration();
                }
            });
        }
    }

    public void fullWidth() {
        // Expands a slide-mode bar: params is rebuilt full width, the handle arrow flips and gets
        // the open background, and the pager shows. When no player is stored, setMusicIcon throws
        // inside its own try and the music icon stays as it is.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = 0;
        if (compactModeString.equals(getResources().getString(R.string.slide_left_key))) {
            slideLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_right));
            slideLeft.setBackground(getResources().getDrawable(R.drawable.slide_open_bg));
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else if (compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
            slideRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_left));
            slideRight.setBackground(getResources().getDrawable(R.drawable.slide_open_bg));
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        dockPager.setVisibility(View.VISIBLE);
        setMusicIcon();
        slideColor();
        enableOnLockscreenUpdate();
        enableVibration();
    }

    /**
     * Hides the sub-dock and returns the buttons that open it to their normal icons. The apps
     * switcher reset and the window relayout share one try, so when no apps switcher button exists
     * the relayout is skipped as well.
     */
    public void closeSubDock() {

        subDock.setVisibility(View.GONE);

        try {
            appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
            windowManager.updateViewLayout(touchBar, params);
        } catch (Exception ignored) {
        }

        // musicPlayerIcon is null when there is no music page; the rotation reset undoes the spin
        // started when the player list opened.
        if (musicPlayerIcon != null) {
            musicPlayerIcon.animate().rotation(0);
            if (musicPlayer != null) {
                setMusicIcon();
            } else {
                musicPlayerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_music));
            }
        }
    }

    public void setMusicIcon() {

        // An uninstalled or null package makes getApplicationIcon throw, and the current icon
        // stays.
        try {
            iconPlayer = packageManager.getApplicationIcon(musicPlayer);
            musicPlayerIcon.setImageDrawable(iconPlayer);
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // All three handles share one up/down gesture. Returning true consumes ACTION_DOWN, which
        // is needed for the MOVE events of the same gesture to keep arriving.
        switch (v.getId()) {
            case R.id.slide_center:
                onSlideUpDown(event);
                break;
            case R.id.edge_left:
                onSlideUpDown(event);
                break;
            case R.id.edge_right:
                onSlideUpDown(event);
                break;

        }
        return true;
    }

    private void onSlideUpDown(MotionEvent event) {

        // Each MOVE is compared with the previous event, not with the first touch, so it is the
        // size of each step that counts: a step of more than 10 px up shows the bar and more than
        // 10 px down hides it. Example: lastTouchY 900 and a new raw Y of 885 give yDiff 15, which
        // shows a hidden pager; 900 to 915 gives -15, which hides a visible one.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = (int) event.getRawY();
                firstTouchY = lastTouchY;
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                final int y = (int) event.getRawY();
                final int yDiff = lastTouchY - y;
                lastTouchY = y;
                if (yDiff > 10 && dockPager.getVisibility() == View.GONE) {
                    enableVibration();
                    // The camera button removes the bar window, so it is added again here.
                    if (!touchBar.isAttachedToWindow()) {
                        enableOnLockscreen();
                    }
                    dockPager.setVisibility(View.VISIBLE);
                    if (sliderChecked) {
                        // The slider arrow turns back to 0 degrees and rises to sit on top of the
                        // bar again.
                        slideCenter.animate().rotation(0);
                        sliderParams.y = touchBarHeight;
                        windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                    }
                }
                if (yDiff < -10 && dockPager.getVisibility() == View.VISIBLE) {
                    enableVibration();
                    dockPager.setVisibility(View.GONE);
                    closeSubDock();
                    if (sliderChecked) {
                        // The slider arrow turns 180 degrees and drops to the bottom edge while
                        // the bar is hidden.
                        slideCenter.animate().rotation(180);
                        sliderParams.y = 0;
                        windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                    }
                }
                break;
        }
    }

    public void hideNoneCompactMode(String delay) {
        // After delay seconds, hides the pager and drops the slider to y 0, turned 180 degrees.
        // The string goes through Integer.parseInt, so "3" waits 3000 ms and a non-numeric value
        // throws NumberFormatException. Unlike autoHideSlide it does not check
        // outsideTouchDetected or typingDetected.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (dockPager.getVisibility() == View.VISIBLE) {
                    dockPager.setVisibility(View.GONE);
                    closeSubDock();
                    if (sliderChecked) {
                        slideCenter.animate().rotation(180);
                        sliderParams.y = 0;
                        windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                    }
                }
            }
        }, Integer.parseInt(delay) * 1000);
    }

    @Override
    public void onClick(View v) {
        // Views with no tag, such as the slide handles and the music icon, make getTag().equals
        // throw; the catch absorbs that and the id switch below still runs.
        try {
            if (v.getTag().equals("previous")) {
                if (musicPlayer != null) {
                    controlMusic(musicPlayer, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                } else {
                    // With no chosen player, the key event goes to the fixed package named here;
                    // the same fallback repeats for play/pause and next.
                    controlMusic("com.google.android.music", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }
            } else if (v.getTag().equals("play_pause")) {
                if (musicPlayer != null) {
                    controlMusic(musicPlayer, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                } else {
                    controlMusic("com.google.android.music", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                }
            } else if (v.getTag().equals("next")) {
                if (musicPlayer != null) {
                    controlMusic(musicPlayer, KeyEvent.KEYCODE_MEDIA_NEXT);
                } else {
                    controlMusic("com.google.android.music", KeyEvent.KEYCODE_MEDIA_NEXT);
                }
            }
        } catch (Exception ignored) {
        }

        switch (v.getId()) {
            case R.id.music_player_icon:
                // While the player list is open a tap closes it and sets the slider back to the
                // bar's height; otherwise it launches the chosen player, if any.
                if (subDock.getVisibility() == View.VISIBLE) {
                    closeSubDock();
                    if (sliderChecked) {
                        sliderParams.y = touchBarHeight;
                        windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                    }
                } else {
                    if (musicPlayer != null) {
                        startActivity(packageManager.getLaunchIntentForPackage(musicPlayer));
                    }
                }
                break;
            case R.id.slide_left:
                // A hidden pager means the bar is compact, so a tap expands it; otherwise the
                // arrow is reset and the bar collapses.
                if (dockPager.getVisibility() == View.GONE) {
                    fullWidth();
                } else {
                    slideLeft.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_left));
                    compactWidth();
                }
                break;
            case R.id.slide_right:
                if (dockPager.getVisibility() == View.GONE) {
                    fullWidth();
                } else {
                    slideRight.setImageDrawable(getResources().getDrawable(R.drawable.ic_slide_right));
                    compactWidth();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // A long press on the music icon opens the player picker in the sub-dock, listing every
        // app with a MEDIA_BUTTON receiver, and does nothing while the sub-dock is already open.
        // Returning true stops the press from also counting as a click.
        switch (v.getId()) {
            case R.id.music_player_icon:
                if (subDock.getVisibility() == View.GONE) {
                    if (compactModeString.equals(getResources().getString(R.string.none_key)) && sliderChecked) {
                        // 91dp is the slider offset used whenever a sub-dock is open, as in the
                        // apps switcher and phone buttons.
                        sliderParams.y = (int) DimensionConverter.stringToDimension("91dp", getResources().getDisplayMetrics());
                        windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                    }
                    // entries and entryValues are sized to the receiver count; an app with several
                    // such receivers appears once per receiver.
                    pkgAppsList = packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
                    entries = new CharSequence[pkgAppsList.size()];
                    entryValues = new CharSequence[pkgAppsList.size()];
                    int j = 0;
                    // The list is sorted by label before filling, so entries[j] (label) and
                    // entryValues[j] (package) describe the same receiver.
                    Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(packageManager));
                    try {
                        Iterator<ResolveInfo> iterator = pkgAppsList.iterator();
                        while (iterator.hasNext()) {
                            ResolveInfo info = iterator.next();
                            entries[j] = info.loadLabel(packageManager);
                            entryValues[j] = info.activityInfo.packageName;
                            j++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The sub-dock scrolls horizontally, takes the bar colour, and the window is
                    // relaid out so its new height shows.
                    subDock.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                    subDock.setAdapter(new MusicPlayersAdapter(context, entries, entryValues));
                    subDock.setVisibility(View.VISIBLE);
                    subDock.setBackgroundColor(Color.parseColor(touchbarBgColor));
                    windowManager.updateViewLayout(touchBar, params);
                    musicPlayerIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
                    // The close icon spins 360 degrees over 360 ms.
                    musicPlayerIcon.animate().rotation(360).setDuration(360);
                }
                break;
        }

        return true;
    }

    public void autoHideSlide(String delay) {
        // After delay seconds, collapses a slide-mode bar only if the last touch was outside and
        // no text field is open; a dock-button press in between clears outsideTouchDetected, and
        // the runnable then does nothing.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (outsideTouchDetected && !typingDetected) {
                    compactWidth();
                }
            }
        }, Integer.parseInt(delay) * 1000);
    }

    public void autoHideDefault(String delay) {
        // The none-mode counterpart with the same two checks: after delay seconds it hides a
        // visible pager and drops the slider to the bottom edge.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (outsideTouchDetected && !typingDetected) {
                    if (dockPager.getVisibility() == View.VISIBLE) {
                        if (compactModeString.equals(getResources().getString(R.string.none_key))) {
                            if (sliderChecked) {
                                slideCenter.animate().rotation(180);
                                sliderParams.y = 0;
                                windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                            }
                            dockPager.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }, Integer.parseInt(delay) * 1000);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The widget host exists only when the widget dock was built.
        if (appWidgetHost != null) {
            appWidgetHost.startListening();
        }
    }

    @Override
    public void onDestroy() {
        // Windows are removed per mode; in none mode the bar is removed only if still attached,
        // since the camera button may have removed it already.
        stopSelf();
        stopForeground(true);

        if (compactModeString.equals(getResources().getString(R.string.none_key))) {
            if (sliderChecked) {
                windowManager.removeView(slideCenterLayout);
            }
            if (edgeLeftChecked) {
                windowManager.removeView(edgeLeftLayout);
            }
            if (edgeRightChecked) {
                windowManager.removeView(edgeRightLayout);
            }
            if (touchBar.isAttachedToWindow()) {
                windowManager.removeView(touchBar);
            }
        } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key)) ||
                compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
            windowManager.removeView(touchBar);
        }

        // Receivers and observers are released in order inside one try, so an exception, such as
        // the ring receiver already unregistered while the ring slider is open, stops the sequence
        // at that point.
        try {
            if (wifiStateReceiver != null) {
                unregisterReceiver(wifiStateReceiver);
            }
            if (bluetoothStateReceiver != null) {
                unregisterReceiver(bluetoothStateReceiver);
            }
            unregisterReceiver(ringerModeReceiver);
            unregisterReceiver(musicPlayerReceiver);
            getContentResolver().unregisterContentObserver(rotationObserver);
            getContentResolver().unregisterContentObserver(brightnessObserver);
            getContentResolver().unregisterContentObserver(brightnessLevelObserver);
            getContentResolver().unregisterContentObserver(soundObserver);
            getContentResolver().unregisterContentObserver(soundLevelObserver);
            getContentResolver().unregisterContentObserver(ringLevelObserver);
            appWidgetHost.stopListening();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    public void controlMusic(String packageName, int keyEvent) {
        // Simulates one press of a media key: an ACTION_MEDIA_BUTTON intent limited to packageName
        // is sent as an ordered broadcast, first with an ACTION_DOWN KeyEvent and then with
        // ACTION_UP.
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
        i.setPackage(packageName);
        // The lock on the service keeps the down and up halves of one press together when this
        // runs on more than one thread.
        synchronized (this) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyEvent);
            i.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.sendOrderedBroadcast(i, null);
            event = new KeyEvent(KeyEvent.ACTION_UP, keyEvent);
            i.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.sendOrderedBroadcast(i, null);
        }
    }

    /**
     * Holds the dock pages as a plain list of views that the pager shows by index; the same
     * instance also listens to the dock buttons. instantiateItem adds the stored view to the
     * container and destroyItem removes it again, so page views are kept rather than rebuilt.
     */
    private class ViewPagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnLongClickListener {

        private ArrayList<View> views;

        ViewPagerAdapter() {
            views = new ArrayList<>();
        }

        @Override
        public int getItemPosition(Object object) {
            int index = views.indexOf(object);
            if (index == -1) {
                return POSITION_NONE;
            } else {
                return index;
            }
        }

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

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void addView(View v) {
            addView(v, views.size());
        }

        public void addView(View v, int position) {
            views.add(position, v);
        }

        public int removeView(ViewPager pager, View v) {
            return removeView(pager, views.indexOf(v));
        }

        /**
         * Detaching and reattaching the adapter makes the pager drop its current pages and rebuild
         * them from the shortened list. The removed index is returned.
         */
        public int removeView(ViewPager pager, int position) {
            pager.setAdapter(null);
            views.remove(position);
            pager.setAdapter(this);
            return position;
        }

        public View getView(int position) {
            return views.get(position);
        }

        /**
         * Creates the button named by buttonPosition and inserts it into linearLayout at position.
         * Each button gets its own 38dp-tall LayoutParams with weight 1, so four buttons share the
         * row width equally. A name with no matching case adds nothing.
         */
        public void addPosition(final LinearLayout linearLayout, String buttonPosition, final int position) {
            layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) DimensionConverter.stringToDimension("38dp", getResources().getDisplayMetrics())
            );
            layoutParams.weight = 1;
            switch (buttonPosition) {
                case "appsSwitcher":
                    appsSwitcher = new ExpandableButton(context);
                    appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
                    appsSwitcher.setLayoutParams(layoutParams);
                    appsSwitcher.setGravity(Gravity.CENTER);
                    appsSwitcher.getImageView().setTag("appsSwitcher");
                    appsSwitcher.getImageView().setOnClickListener(this);
                    appsSwitcher.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(appsSwitcher, position);
                    break;
                case "wifi":
                    wifi = new ExpandableButton(context);
                    setWifi();
                    wifi.setLayoutParams(layoutParams);
                    wifi.setGravity(Gravity.CENTER);
                    wifi.getImageView().setTag("wifi");
                    wifi.getImageView().setOnClickListener(this);
                    wifi.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(wifi, position);
                    // A receiver is registered each time a wifi button is built; onDestroy
                    // unregisters the one held in wifiStateReceiver.
                    wifiStateReceiver = new WifiStateReceiver();
                    wifiFilter = new IntentFilter();
                    wifiFilter.setPriority(1000);
                    wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    context.registerReceiver(wifiStateReceiver, wifiFilter);
                    break;
                case "bluetooth":
                    bluetooth = new ExpandableButton(context);
                    setBluetooth();
                    bluetooth.setLayoutParams(layoutParams);
                    bluetooth.setGravity(Gravity.CENTER);
                    bluetooth.getImageView().setTag("bluetooth");
                    bluetooth.getImageView().setOnClickListener(this);
                    bluetooth.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(bluetooth, position);
                    // Listens for both adapter state and connection state changes so the icon
                    // follows either.
                    bluetoothStateReceiver = new BluetoothStateReceiver();
                    bluetoothFilter = new IntentFilter();
                    bluetoothFilter.setPriority(1000);
                    bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                    context.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
                    break;
                case "rotation":
                    rotation = new ExpandableButton(context);
                    setRotation();
                    rotation.setLayoutParams(layoutParams);
                    rotation.setGravity(Gravity.CENTER);
                    rotation.getImageView().setTag("rotation");
                    rotation.getImageView().setOnClickListener(this);
                    rotation.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(rotation, position);
                    getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
                    break;
                case "brightness":
                    brightness = new ExpandableButton(context);
                    setBrightness();
                    brightness.setLayoutParams(layoutParams);
                    brightness.setGravity(Gravity.CENTER);
                    brightness.getImageView().setTag("brightness");
                    // Toggles the expanded state, judged by the seek bar's visibility. While
                    // expanded, the other buttons are hidden and both brightness observers are
                    // unregistered, so the seek bar's writes to the setting do not come back
                    // through them; they are registered again on close.
                    brightness.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (brightness.getSeekBar().getVisibility() == View.VISIBLE) {
                                close("brightness", brightness.getImageView(), brightness.getSeekBar(), brightness.getOption());
                                showViews(linearLayout, position);
                                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true, brightnessObserver);
                                getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true, brightnessLevelObserver);
                            } else {
                                reveal("brightness", brightness.getImageView(), brightness.getSeekBar(), brightness.getOption());
                                hideViews(linearLayout, position);
                                getContentResolver().unregisterContentObserver(brightnessObserver);
                                getContentResolver().unregisterContentObserver(brightnessLevelObserver);
                            }
                        }
                    });
                    brightness.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(brightness, position);
                    break;
                case "media":
                    sound = new ExpandableButton(context);
                    sound.setLayoutParams(layoutParams);
                    sound.setGravity(Gravity.CENTER);
                    sound.getImageView().setTag("sound");
                    setMedia();
                    // Same pattern as brightness, using the two sound observers; on close the icon
                    // is refreshed from the current volume.
                    sound.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (sound.getSeekBar().getVisibility() == View.VISIBLE) {
                                getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundObserver);
                                getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, soundLevelObserver);
                                close("sound", sound.getImageView(), sound.getSeekBar(), sound.getOption());
                                showViews(linearLayout, position);
                                setMedia();
                            } else {
                                getContentResolver().unregisterContentObserver(soundObserver);
                                getContentResolver().unregisterContentObserver(soundLevelObserver);
                                reveal("sound", sound.getImageView(), sound.getSeekBar(), sound.getOption());
                                hideViews(linearLayout, position);
                            }
                        }
                    });
                    sound.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(sound, position);
                    break;
                case "ringtone":
                    ring = new ExpandableButton(context);
                    setRingtone();
                    ring.setLayoutParams(layoutParams);
                    ring.setGravity(Gravity.CENTER);
                    ring.getImageView().setTag("ring");
                    // Here the ringer-mode receiver is released while the slider is open and
                    // registered again on close.
                    ring.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ring.getSeekBar().getVisibility() == View.VISIBLE) {
                                close("ring", ring.getImageView(), ring.getSeekBar(), ring.getOption());
                                showViews(linearLayout, position);
                                context.registerReceiver(ringerModeReceiver, ringerFilter);
                            } else {
                                reveal("ring", ring.getImageView(), ring.getSeekBar(), ring.getOption());
                                hideViews(linearLayout, position);
                                context.unregisterReceiver(ringerModeReceiver);
                            }
                        }
                    });
                    ring.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(ring, position);
                    break;
                case "google":
                    google = new GoogleButton(context);
                    google.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_google));
                    google.setLayoutParams(layoutParams);
                    google.setGravity(Gravity.CENTER);
                    google.getImageView().setTag("google");
                    // Opens or closes the search field; the other buttons in the row hide while it
                    // is open.
                    google.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (google.getEditText().getVisibility() == View.VISIBLE) {
                                closeEditText(linearLayout, position, google.getImageView(), google.getEditText(), google.getOption());
                                showViews(linearLayout, position);
                            } else {
                                revealEditText(linearLayout, position, google.getImageView(), google.getEditText(), google.getOption());
                                hideViews(linearLayout, position);
                            }
                        }
                    });
                    google.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(google, position);
                    break;
                case "camera":
                    camera = new ExpandableButton(context);
                    camera.setDrawable(getResources().getDrawable(R.drawable.ic_camera));
                    camera.setLayoutParams(layoutParams);
                    camera.setGravity(Gravity.CENTER);
                    camera.getImageView().setTag("camera");
                    camera.getImageView().setOnClickListener(this);
                    camera.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(camera, position);
                    break;
                case "flashlight":
                    flashlight = new ExpandableButton(context);
                    flashlight.setDrawable(getResources().getDrawable(R.drawable.ic_flashlight_off));
                    flashlight.setLayoutParams(layoutParams);
                    flashlight.setGravity(Gravity.CENTER);
                    flashlight.getImageView().setTag("flashlight");
                    flashlight.getImageView().setOnClickListener(this);
                    flashlight.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(flashlight, position);
                    break;
                case "phone":
                    phone = new ExpandableButton(context);
                    phone.setDrawable(getResources().getDrawable(R.drawable.ic_phone));
                    phone.setLayoutParams(layoutParams);
                    phone.setGravity(Gravity.CENTER);
                    phone.getImageView().setTag("phone");
                    phone.getImageView().setOnClickListener(this);
                    phone.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(phone, position);
                    break;
                case "whatsapp":
                    whatsapp = new ExpandableButton(context);
                    whatsapp.setDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
                    whatsapp.setLayoutParams(layoutParams);
                    whatsapp.setGravity(Gravity.CENTER);
                    whatsapp.getImageView().setTag("whatsapp");
                    // Same as the google button, with a message field instead of a search field.
                    whatsapp.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (whatsapp.getEditText().getVisibility() == View.VISIBLE) {
                                closeEditText(linearLayout, position, whatsapp.getImageView(), whatsapp.getEditText(), whatsapp.getOption());
                                showViews(linearLayout, position);
                            } else {
                                revealEditText(linearLayout, position, whatsapp.getImageView(), whatsapp.getEditText(), whatsapp.getOption());
                                hideViews(linearLayout, position);
                            }
                        }
                    });
                    whatsapp.getImageView().setOnLongClickListener(this);
                    linearLayout.addView(whatsapp, position);
                    break;
                case "airplane":
                    airplane = new ExpandableButton(context);
                    airplane.setDrawable(getResources().getDrawable(R.drawable.ic_airplane));
                    airplane.setLayoutParams(layoutParams);
                    airplane.setGravity(Gravity.CENTER);
                    airplane.getImageView().setTag("airplane");
                    // airplane and data get only a click listener, so a long press on them does
                    // nothing.
                    airplane.getImageView().setOnClickListener(this);
                    linearLayout.addView(airplane, position);
                    break;
                case "data":
                    data = new ExpandableButton(context);
                    data.setDrawable(getResources().getDrawable(R.drawable.ic_data_on));
                    data.setLayoutParams(layoutParams);
                    data.setGravity(Gravity.CENTER);
                    data.getImageView().setTag("data");
                    data.getImageView().setOnClickListener(this);
                    linearLayout.addView(data, position);
                    break;
            }
        }

        @Override
        public void onClick(View v) {

            // Any press here counts as a touch inside the bar, so outsideTouchDetected is cleared
            // before acting; exceptions, including those from null fields, are swallowed by the
            // catch.
            outsideTouchDetected = false;
            try {
                if (v.getTag().equals("appsSwitcher")) {
                    if (subDock.getVisibility() == View.GONE) {
                        // With no stored selection the set is null and toArray throws, so nothing
                        // opens.
                        appsSwitcherApps = preferences.getStringSet(getResources().getString(R.string.apps_switcher_key), null);
                        appsSwitcherPackages = appsSwitcherApps.toArray(new String[0]);
                        // Sorting is case-insensitive and reversed: {"b", "A", "c"} becomes {"c",
                        // "b", "A"}.
                        Arrays.sort(appsSwitcherPackages, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
                        if (appsSwitcherApps.size() > 0) {
                            if (compactModeString.equals(getResources().getString(R.string.none_key))) {
                                if (sliderChecked) {
                                    sliderParams.y = (int) DimensionConverter.stringToDimension("91dp", getResources().getDisplayMetrics());
                                    windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                                }
                            }
                            if (compactModeString.equals(getResources().getString(R.string.slide_left_key)) ||
                                    compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                                // In slide modes the bar window itself grows to 91dp; in none mode
                                // the slider moves up instead.
                                params.height = (int) DimensionConverter.stringToDimension("91dp", getResources().getDisplayMetrics());
                            }
                            subDock.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                            subDock.setAdapter(new AppShortcutsAdapter(context, appsSwitcherPackages));
                            subDock.setVisibility(View.VISIBLE);
                            subDock.setBackgroundColor(Color.parseColor(touchbarBgColor));
                            windowManager.updateViewLayout(touchBar, params);
                            appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_close));
                            appsSwitcher.getImageView().animate().rotation(360).setDuration(360);
                        }
                    } else {
                        // Closing reverses the open step: slider or window back to touchBarHeight,
                        // sub-dock hidden, window relaid out and the icon reset.
                        if (compactModeString.equals(getResources().getString(R.string.none_key)) && sliderChecked) {
                            sliderParams.y = touchBarHeight;
                            windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                        }
                        if (compactModeString.equals(getResources().getString(R.string.slide_left_key)) ||
                                compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                            params.height = touchBarHeight;
                        }
                        subDock.setVisibility(View.GONE);
                        windowManager.updateViewLayout(touchBar, params);
                        appsSwitcher.getImageView().animate().rotation(0);
                        appsSwitcher.setDrawable(getResources().getDrawable(R.drawable.ic_apps_switcher));
                    }
                } else if (v.getTag().equals("wifi")) {
                    if (wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(false);
                    } else {
                        wifiManager.setWifiEnabled(true);
                    }
                } else if (v.getTag().equals("bluetooth")) {
                    if (bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter.disable();
                    } else {
                        bluetoothAdapter.enable();
                    }
                } else if (v.getTag().equals("rotation")) {
                    // The toggle uses autoRotation as last read; rotationObserver then redraws the
                    // icon from the new value.
                    if (autoRotation == 1) {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                    } else {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                    }
                } else if (v.getTag().equals("camera")) {
                    // Starting the camera also hides the bar, lowers the slider and removes the
                    // bar window; onSlideUpDown adds it back on the next upward swipe.
                    // sliderParams is null when the slider was never shown, and the exception then
                    // ends this branch before the window is removed.
                    Intent i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    slideCenter.animate().rotation(180);
                    dockPager.setVisibility(View.GONE);
                    sliderParams.y = 0;
                    windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                    windowManager.removeView(touchBar);
                } else if (v.getTag().equals("flashlight")) {
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                    // Turning on opens the camera, sets torch mode and starts a preview. If
                    // Camera.open throws, the catch runs before flashlightOn or the icon change.
                    if (!flashlightOn) {
                        Camera cam = Camera.open();
                        // Keep the opened camera so the torch can be switched off later
                        flashCamera = cam;
                        Camera.Parameters p = cam.getParameters();
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(p);
                        cam.startPreview();
                        flashlightOn = true;
                        flashlight.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_flashlight_on));
                    } else {
                        flashlightOn = false;
                        flashlight.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_flashlight_off));
                        // The camera stored on the on path is stopped and released; a new one is
                        // opened only when none was stored, and flashCamera is cleared so the next
                        // on tap opens a fresh camera.
                        Camera cam = flashCamera != null ? flashCamera : Camera.open();
                        flashCamera = null;
                        cam.stopPreview();
                        cam.release();
                    }
                } else if (v.getTag().equals("phone")) {
                    if (subDock.getVisibility() == View.GONE) {
                        if (compactModeString.equals(getResources().getString(R.string.none_key)) && sliderChecked) {
                            sliderParams.y = (int) DimensionConverter.stringToDimension("91dp", getResources().getDisplayMetrics());
                            windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                        }
                        if (compactModeString.equals(getResources().getString(R.string.slide_left_key)) ||
                                compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                            params.height = (int) DimensionConverter.stringToDimension("91dp", getResources().getDisplayMetrics());
                        }
                        subDock.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                        // Only the contact names, the map's keys, are given to the adapter; they
                        // come out in HashMap order.
                        Collection associatedValues = getFavoriteContacts().keySet();
                        subDock.setAdapter(new ContactsAdapter(context,
                                (CharSequence[]) associatedValues.toArray(new String[associatedValues.size()])));
                        subDock.setVisibility(View.VISIBLE);
                        subDock.setBackgroundColor(Color.parseColor(touchbarBgColor));
                        windowManager.updateViewLayout(touchBar, params);
                        phone.setDrawable(getResources().getDrawable(R.drawable.ic_close));
                        phone.getImageView().animate().rotation(360).setDuration(360);
                    } else {
                        if (compactModeString.equals(getResources().getString(R.string.none_key)) && sliderChecked) {
                            sliderParams.y = touchBarHeight;
                            windowManager.updateViewLayout(slideCenterLayout, sliderParams);
                        }
                        if (compactModeString.equals(getResources().getString(R.string.slide_left_key)) ||
                                compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
                            params.height = touchBarHeight;
                        }
                        subDock.setVisibility(View.GONE);
                        windowManager.updateViewLayout(touchBar, params);
                        phone.getImageView().animate().rotation(0);
                        phone.setDrawable(getResources().getDrawable(R.drawable.ic_phone));
                    }
                } else if (v.getTag().equals("airplane")) {
                    Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (v.getTag().equals("data")) {
                    Intent s = new Intent(Intent.ACTION_MAIN, null);
                    // Opens the data usage screen by its explicit component in the settings
                    // package.
                    s.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                    s.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(s);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // Long presses open the matching settings screen or app, or flip a mode directly. Only
            // the whatsapp branch has its own try around the launch.
            outsideTouchDetected = false;
            if (v.getTag().equals("appsSwitcher")) {
                startActivity(new Intent(TouchBarService.this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("wifi")) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("bluetooth")) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("rotation")) {
                startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("brightness")) {
                // tryBrightness reads the mode once and brightnessmode is not read again between
                // the two checks, so at most one branch runs and the mode flips between manual and
                // automatic.
                tryBrightness();
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            } else if (v.getTag().equals("sound")) {
                startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("ring")) {

                // The ringer cycles normal to vibrate, vibrate to silent, silent to normal;
                // RingerModeReceiver then redraws the icon.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }

            } else if (v.getTag().equals("google")) {
                // An empty query opens web search with no terms filled in.
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (v.getTag().equals("phone")) {
                startActivity(new Intent(Intent.ACTION_DIAL, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (v.getTag().equals("whatsapp")) {
                try {
                    startActivity(packageManager.getLaunchIntentForPackage("com.whatsapp"));
                } catch (Exception ignored) {
                }
            }
            return true;
        }
    }

    /**
     * Returns starred contacts as display name mapped to the string form of an ACTION_VIEW intent
     * on that contact's URI. Contacts sharing a display name keep only the last one read. The
     * query needs contacts read permission.
     */
    public Map getFavoriteContacts() {
        Map<String, String> contacts = new HashMap<>();

        Uri lookupUri;
        String _id, name;

        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String STARRED = ContactsContract.Contacts.STARRED;
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[]{_ID, DISPLAY_NAME, STARRED};
        // STARRED holds 1 for starred contacts, so this selection keeps only those rows.
        String selection = ContactsContract.Contacts.STARRED + "='1'";
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

        while (cursor.moveToNext()) {
            _id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            Intent favoriteContacts = new Intent(Intent.ACTION_VIEW);
            lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, _id);
            favoriteContacts.setData(lookupUri);

            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            // toUri(0) flattens the intent into a string that Intent.parseUri can turn back into
            // the same intent.
            contacts.put(name, favoriteContacts.toUri(0));

        }

        cursor.close();

        return contacts;
    }

    /**
     * Hides every child of the row except the one at position, leaving the expanded button in
     * place; showViews reverses it. Both rely on the button's index in the row still matching the
     * slot it was added at.
     */
    public void hideViews(LinearLayout layout, int position) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (i != position) {
                layout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    public void showViews(LinearLayout layout, int position) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (i != position) {
                layout.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }

    public void tryBrightness() {
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent;
            // the field then keeps its previous value, which starts at 0, the value of
            // SCREEN_BRIGHTNESS_MODE_MANUAL.
            brightnessmode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception ignored) {
        }
    }

    public void tryBrightnessLevel() {
        try {
            // Same pattern for the level: on failure brightnessLevel keeps its last value,
            // starting at 0.
            brightnessLevel = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception ignored) {
        }
    }

    public void setWifi() {
        // Called when the wifi button is built and from WifiStateReceiver; the icon follows
        // WifiManager's enabled state.
        if (wifiManager.isWifiEnabled()) {
            wifi.setDrawable(getResources().getDrawable(R.drawable.ic_wifi));
        } else {
            wifi.setDrawable(getResources().getDrawable(R.drawable.ic_wifi_off));
        }
    }

    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The try absorbs the NullPointerException when wifi is null because no dock holds
                // a wifi button.
                if (wifi.getImageView() != null) {
                    setWifi();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void setBluetooth() {
        // Called when the bluetooth button is built and from BluetoothStateReceiver; the icon
        // follows the adapter's enabled state.
        if (bluetoothAdapter.isEnabled()) {
            bluetooth.setDrawable(getResources().getDrawable(R.drawable.ic_bluetooth));
        } else {
            bluetooth.setDrawable(getResources().getDrawable(R.drawable.ic_bluetooth_off));
        }
    }

    class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (bluetooth.getImageView() != null) {
                    setBluetooth();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void setRotation() {
        // Re-reads the setting into autoRotation, which the rotation click uses to pick the next
        // value. 1 means auto-rotation on and shows ic_rotation_off; any other value shows
        // ic_rotation.
        autoRotation = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        if (autoRotation == 1) {
            rotation.setDrawable(getResources().getDrawable(R.drawable.ic_rotation_off));
        } else {
            rotation.setDrawable(getResources().getDrawable(R.drawable.ic_rotation));
        }
    }

    public void setBrightness() {
        // Automatic mode shows the adaptive icon; manual mode picks one of three icons by level on
        // the 0 to 255 scale, split at 114.75 (45%) and 229.5 (90%). Example: 100 gives low, 200
        // medium, 240 full.
        tryBrightness();
        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            brightness.setDrawable(getResources().getDrawable(R.drawable.ic_adaptive));
        }
        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            tryBrightnessLevel();
            if (brightnessLevel >= 0 && brightnessLevel <= 114.75f) {
                brightness.setDrawable(getResources().getDrawable(R.drawable.ic_brightness_low));
            } else if (brightnessLevel > 114.75f && brightnessLevel <= 229.5f) {
                brightness.setDrawable(getResources().getDrawable(R.drawable.ic_brightness_med));
            } else if (brightnessLevel > 229.5f) {
                brightness.setDrawable(getResources().getDrawable(R.drawable.ic_brightness));
            }
        }
    }

    public void setMedia() {
        // Picks the volume icon from the music stream level against its maximum: 0 is mute, up to
        // half is low, up to 90% medium, above that full. With a maximum of 15: 7 is low (7 ≤
        // 7.5), 13 medium (13 ≤ 13.5), 14 full (14 > 13.5).
        streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamMusicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (streamMusic == 0) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_mute));
        } else if (streamMusic > 0 && streamMusic <= streamMusicMax * 0.5f) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_low));
        } else if (streamMusic > 0.5f * streamMusicMax && streamMusic <= streamMusicMax * 0.9f) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_med));
        } else if (streamMusic > 0.9f * streamMusicMax) {
            sound.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_volume));
        }
    }

    public void setRingtone() {
        // Shows the icon for the current ringer mode; called when the button is built, when its
        // slider closes and from RingerModeReceiver.
        if (ring.getImageView() != null) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                ring.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                ring.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate));
            } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                ring.getImageView().setImageDrawable(getResources().getDrawable(R.drawable.ic_silent));
            }
        }
    }

    /**
     * This shows the app icon for packageName, or hides imageView when packageName is null. An
     * unknown package throws inside the try, and the view has already been made visible by then.
     */
    public void addShortcut(ImageView imageView, String packageName, Drawable icon) {

        try {
            if (packageName != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(packageManager.getApplicationIcon(packageName));
            } else {
                imageView.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Expands a slider button: the main image becomes a back arrow with long press off, and the
     * option icon and seek bar appear with a 100 ms horizontal grow. The tag then sets the option
     * icon, its click action, the seek bar range and what each change writes. The seek listeners
     * write on every progress change, from the user or from setProgress, since fromUser is not
     * checked.
     */
    public void reveal(final String tag, final ImageView imageView, final SeekBar seekBar, final ImageView option) {

        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        imageView.setLongClickable(false);
        option.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        ScaleAnimation scale = new ScaleAnimation(0, 1, 1, 1);
        scale.setDuration(100);
        seekBar.startAnimation(scale);

        switch (tag) {

            case "brightness":
                tryBrightness();
                // The option shows the mode a tap switches to: in manual mode it offers adaptive
                // and the bar is enabled; in automatic mode the bar is disabled.
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                    option.setImageDrawable(getResources().getDrawable(R.drawable.ic_adaptive));
                    seekBar.setEnabled(true);
                }
                if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    option.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                    seekBar.setEnabled(false);
                }
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // brightnessmode is read once per tap, so only one of the two branches
                        // runs and the mode flips.
                        tryBrightness();
                        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                            option.setImageDrawable(getResources().getDrawable(R.drawable.ic_brightness));
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            seekBar.setEnabled(false);
                        }
                        if (brightnessmode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                            option.setImageDrawable(getResources().getDrawable(R.drawable.ic_adaptive));
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                            seekBar.setEnabled(true);
                        }
                    }
                });
                // Max is set before progress so levels up to 255 are not clamped to an older
                // maximum.
                seekBar.setMax(255);
                tryBrightnessLevel();
                seekBar.setProgress(brightnessLevel);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
                    }
                });
                break;

            case "sound":
                option.setImageDrawable(getResources().getDrawable(R.drawable.ic_mute));
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mute sets the music stream to 0 and moves the bar to 0; that progress
                        // change also reaches the seek listener, which writes 0 again.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_VIBRATE);
                        seekBar.setProgress(0);
                    }
                });
                // The bar spans 0 to the music stream's maximum and starts at the current volume.
                seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                streamMusic = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                seekBar.setProgress(streamMusic);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_VIBRATE);
                    }
                });
                break;

            case "ring":
                // In vibrate mode the bar is shown at 0; in silent mode it is disabled. A tap on
                // the option turns normal or vibrate into silent, and silent into normal.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    option.setImageDrawable(getResources().getDrawable(R.drawable.ic_dnd));
                    seekBar.setEnabled(true);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    option.setImageDrawable(getResources().getDrawable(R.drawable.ic_dnd));
                    seekBar.setProgress(0);
                    seekBar.setEnabled(true);
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    option.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
                    seekBar.setEnabled(false);
                }
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            option.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            seekBar.setEnabled(false);
                        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            option.setImageDrawable(getResources().getDrawable(R.drawable.ic_ring));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            seekBar.setEnabled(false);
                        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                            option.setImageDrawable(getResources().getDrawable(R.drawable.ic_dnd));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            seekBar.setEnabled(true);
                        }
                    }
                });
                // The ring bar's range is set here while its progress comes from
                // ringLevelObserver.
                seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, AudioManager.FLAG_VIBRATE);
                    }
                });
                break;
        }
    }

    class RingerModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The try absorbs the NullPointerException when ring is null because no dock holds a
            // ring button.
            try {

                setRingtone();

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * This opens the text field for the "google" or "whatsapp" button. The window is made
     * focusable first so the field can take keyboard input. typingDetected blocks the slide-mode
     * auto-hide until closeEditText clears it.
     */
    public void revealEditText(final LinearLayout linearLayout, final int position, final ImageView imageView, final EditText editText, final ImageView option) {

        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        imageView.setLongClickable(false);
        editText.setVisibility(View.VISIBLE);
        option.setVisibility(View.VISIBLE);
        ScaleAnimation scale = new ScaleAnimation(0, 1, 1, 1);
        scale.setDuration(100);
        editText.startAnimation(scale);
        updateFocusableWindow();
        typingDetected = true;

        if (imageView.getTag().equals("google")) {
            option.setImageDrawable(getResources().getDrawable(R.drawable.ic_google));
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, "");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
            editText.setHint(getResources().getString(R.string.search));
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The editor action either searches with the typed text or, for any other action with
            // an empty field, closes the field. It returns true in every case, so the action
            // counts as handled.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, editText.getText().toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        updateNoFocusableWindow();
                        closeEditText(linearLayout, position, imageView, editText, option);
                        showViews(linearLayout, position);
                        return true;
                    } else if (v.getText().toString().equals("")) {
                        updateNoFocusableWindow();
                        closeEditText(linearLayout, position, imageView, editText, option);
                        showViews(linearLayout, position);
                    }
                    return true;
                }

            });
        } else if (imageView.getTag().equals("whatsapp")) {

            option.setImageDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(packageManager.getLaunchIntentForPackage("com.whatsapp"));
                    } catch (Exception ignored) {
                    }
                }
            });

            editText.setHint(getResources().getString(R.string.type_a_message));
            editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            // Send shares the text as plain text through ACTION_SEND limited to the package named
            // here; any other action with an empty field closes it, as for search.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
                        sendIntent.setType("text/plain");
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendIntent);
                        updateNoFocusableWindow();
                        closeEditText(linearLayout, position, imageView, editText, option);
                        showViews(linearLayout, position);
                        return true;
                    } else if (v.getText().toString().equals("")) {
                        updateNoFocusableWindow();
                        closeEditText(linearLayout, position, imageView, editText, option);
                        showViews(linearLayout, position);
                    }
                    return true;
                }

            });
        }


    }

    /**
     * Refreshes the button's icon from the current state before collapsing, then turns long press
     * back on and hides the seek bar and option. The 10 ms shrink starts just before the view is
     * set to GONE.
     */
    public void close(String tag, ImageView imageView, SeekBar seekBar, ImageView option) {

        switch (tag) {

            case "brightness":
                setBrightness();
                break;

            case "sound":
                setMedia();
                break;

            case "ring":
                setRingtone();
                break;
        }

        imageView.setLongClickable(true);
        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 1);
        scale.setDuration(10);
        seekBar.startAnimation(scale);
        seekBar.setVisibility(View.GONE);
        option.setVisibility(View.GONE);

    }

    public void updateFocusableWindow() {
        // Builds a local params that hides the field of the same name, so the stored params keeps
        // its non-focusable flags, and a later updateViewLayout with the field makes the window
        // non-focusable again. Without FLAG_NOT_FOCUSABLE and with FLAG_NOT_TOUCH_MODAL the window
        // can take keyboard focus while touches outside it still pass to the windows behind. The
        // width is MATCH_PARENT in every mode.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        if (compactModeString.equals(getResources().getString(R.string.none_key))) {
            params.gravity = Gravity.BOTTOM;
        } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key))) {
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else if (compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        params.x = 0;
        params.y = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Android Versions >= 8
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.updateViewLayout(touchBar, params);
        } else if (enableOnLockscreen) { // Android Versions < 8
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowManager.updateViewLayout(touchBar, params);
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.updateViewLayout(touchBar, params);
        }
    }

    public void closeEditText(final LinearLayout linearLayout, final int position, final ImageView imageView, final EditText editText, final ImageView option) {

        // Restores the button icon, clears the text, hides the field and option, and returns the
        // window to non-focusable. Clearing typingDetected lets the slide-mode auto-hide act
        // again.
        if (imageView.getTag().equals("google")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_google));
        } else if (imageView.getTag().equals("whatsapp")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_whatsapp));
        }
        imageView.setLongClickable(true);
        ScaleAnimation scale = new ScaleAnimation(1, 0, 1, 1);
        scale.setDuration(10);
        editText.setText(null);
        editText.startAnimation(scale);
        editText.setVisibility(View.GONE);
        option.setVisibility(View.GONE);
        updateNoFocusableWindow();
        typingDetected = false;

    }

    public void updateNoFocusableWindow() {
        // Also a local params: it lacks the FLAG_LAYOUT_NO_LIMITS of the none-mode params and is
        // MATCH_PARENT wide in slide modes too.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.x = 0;
        params.y = 0;
        if (compactModeString.equals(getResources().getString(R.string.none_key))) {
            params.gravity = Gravity.BOTTOM;
        } else if (compactModeString.equals(getResources().getString(R.string.slide_left_key))) {
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        } else if (compactModeString.equals(getResources().getString(R.string.slide_right_key))) {
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // Android Versions >= 8
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowManager.updateViewLayout(touchBar, params);
        } else if (enableOnLockscreen) { // Android Versions < 8
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            windowManager.updateViewLayout(touchBar, params);
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            windowManager.updateViewLayout(touchBar, params);
        }
    }

    /**
     * On each SCO audio state broadcast a new Updater is built around a runnable that shows the
     * pause icon while music plays and the play icon otherwise; updater then refers to the newest
     * one. playPause is null without a music page, which the runnable checks first.
     */
    class MusicPlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            updater = new Updater(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (playPause != null) {
                                    if (audioManager.isMusicActive()) {
                                        playPause.setDrawable(getResources().getDrawable(R.drawable.ic_pause));
                                    } else {
                                        playPause.setDrawable(getResources().getDrawable(R.drawable.ic_play));
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
            );
            updater.startUpdates();
        }
    }

}
