package com.pro.touchbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.pro.touchbar.service.TouchBarService;

/**
 * Target of the home screen shortcut: stops the touch bar when it runs and starts it when it does
 * not, then finishes without showing a screen.
 */
public class ShortcutHomeScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startTouchBarService = new Intent(this, TouchBarService.class);
        if (isMyServiceRunning(TouchBarService.class)) {
            stopService(startTouchBarService);
        } else {
            startService(startTouchBarService);
        }
        finish();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
