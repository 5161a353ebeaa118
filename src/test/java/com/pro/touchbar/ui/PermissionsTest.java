/*
 * Robolectric test of the permissions screen, which shows three cards: drawing over other apps,
 * writing system settings and notification-policy (Do Not Disturb) access. grant sets what the
 * shadows report for the three grants, and cardColour reads which tint a card's image carries. The
 * test then checks the tints, the settings screen each card opens, and that ActivityMain starts
 * and the screen finishes only once all three are granted.
 */
package com.pro.touchbar.ui;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;

import com.pro.touchbar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each flag drives one shadow; write settings is expressed as the OP_WRITE_SETTINGS mode for
     * this app's uid and package, MODE_ALLOWED when true and MODE_ERRORED when false.
     */
    private void grant(boolean overlay, boolean writeSettings, boolean doNotDisturb) {
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(doNotDisturb);
    }

    /**
     * Returns the colour resource whose SRC_ATOP filter equals the image's filter, relying on
     * PorterDuffColorFilter equality comparing colour and mode; gives 0 when the image has neither
     * tint, which no assertion accepts.
     */
    private int cardColour(ActivityPermissions screen, int card) {
        ImageView image = screen.findViewById(card).findViewById(R.id.card_image);
        for (int colour : new int[]{R.color.green, R.color.colorPrimary}) {
            if (new PorterDuffColorFilter(app.getColor(colour), PorterDuff.Mode.SRC_ATOP).equals(image.getColorFilter())) {
                return colour;
            }
        }
        return 0;
    }

    @Test
    public void cardsShowEachGrantOpenItsSettingsAndAllThreeLeadToTheMainScreen() {
        grant(true, false, false);
        ActivityController<ActivityPermissions> controller = Robolectric.buildActivity(ActivityPermissions.class).setup();
        ActivityPermissions screen = controller.get();
        // Only the overlay is granted, so only its card is expected green.
        assertEquals(R.color.green, cardColour(screen, R.id.overlay_permission));
        assertEquals(R.color.colorPrimary, cardColour(screen, R.id.system_settings_permission));
        assertEquals(R.color.colorPrimary, cardColour(screen, R.id.dnd_permission));
        assertEquals(R.drawable.ic_denied, ActivityMainTest.drawable((ImageView) screen.findViewById(R.id.go_to_main)));

        screen.findViewById(R.id.overlay_permission).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.system_settings_permission).performClick();
        // The write-settings screen is addressed to this app through a package: URI holding the
        // application id.
        assertEquals("package:com.pro.touchbar", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.dnd_permission).performClick();
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        grant(true, true, false);
        screen.findViewById(R.id.go_to_main).performClick();
        // With Do Not Disturb still refused, the main-screen button is expected to start nothing
        // and leave the screen open.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        grant(true, true, true);
        // The grants change only the shadows, so pause and resume give the screen a chance to
        // check them again.
        controller.pause().resume();
        assertEquals(ActivityMain.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
