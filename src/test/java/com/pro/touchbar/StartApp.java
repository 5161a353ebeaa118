/*
 * A single Robolectric test walks through the first run. With permissions refused, it builds the
 * permissions screen; it then grants them and cycles that screen through stop and resume. It
 * follows the activity that screen started to the main screen and pages through it. Next it clicks
 * the start button, builds the service from the intent that click produced, and renders each
 * window the service added. grant switches all three permission states together, and save draws a
 * view to a PNG in target/.
 */
package com.pro.touchbar;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pro.touchbar.service.TouchBarService;
import com.pro.touchbar.ui.ActivityMain;
import com.pro.touchbar.ui.ActivityPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a new user does: the permissions screen before any
 * grant, the three grants made in system settings, the main screen's four pages, a tap on the start
 * button and the touch bar that it starts. Pictures of each go to target/.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Refused first, so the permissions screen is captured in its state before any grant.
        grant(appOps, notifications, false);

        ActivityController<ActivityPermissions> permissions = Robolectric.buildActivity(ActivityPermissions.class).setup();
        save(permissions.get().getWindow().getDecorView(), "start-1-permissions.png");

        grant(appOps, notifications, true);
        // The full lifecycle cycle mimics the user returning from system settings with the grants
        // now in place; the activity started during it is read back on the next line.
        permissions.pause().stop().restart().start().resume();
        // getNextStartedActivity removes and returns the earliest recorded activity start.
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        ViewPager pages = main.findViewById(R.id.mainscreen_viewpager);
        // Pages 0 to 3. Passing false jumps without scrolling, and idle runs the tasks posted to
        // the main looper so the page is in place before it is drawn.
        for (int page = 0; page < 4; page++) {
            pages.setCurrentItem(page, false);
            shadowOf(main.getMainLooper()).idle();
            save(main.getWindow().getDecorView(), "start-2-main-page-" + page + ".png");
        }

        main.findViewById(R.id.start_touchbar).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        TouchBarService service = Robolectric.buildService(TouchBarService.class, started).create().startCommand(0, 1).get();
        shadowOf(main.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            // Each window is measured and laid out before drawing, because save needs a non-zero
            // size. 720 px exactly and at most 1280 px are the configured 360dp by 640dp at xhdpi,
            // where 1dp is 2px.
            window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            save(window, "start-3-touch-bar.png");
        }
    }

    private static void grant(AppOpsManager appOps, NotificationManager notifications, boolean granted) {
        // MODE_ERRORED stands for a refusal and MODE_ALLOWED for a grant.
        int mode = granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED;
        ShadowSettings.setCanDrawOverlays(granted);
        // WRITE_SETTINGS is set through app ops for this process's uid and the app's own package.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), mode);
        shadowOf(notifications).setNotificationPolicyAccessGranted(granted);
    }

    private static void save(View view, String name) throws IOException {
        // Uses the view's laid-out size; Bitmap.createBitmap throws for a width or height of zero,
        // so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist there;
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
