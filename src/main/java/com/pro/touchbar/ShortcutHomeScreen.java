package com.pro.touchbar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pro.touchbar.service.TouchBarService;
import com.pro.touchbar.ui.ActivitySubScreen;

/**
 * Target of the home screen shortcut: stops the touch bar when it runs and starts it when it does
 * not, then finishes without showing a screen.
 */
public class ShortcutHomeScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startTouchBarService = new Intent(this, TouchBarService.class);
        if (ActivitySubScreen.isMyServiceRunning(this, TouchBarService.class)) {
            stopService(startTouchBarService);
        } else {
            startService(startTouchBarService);
        }
        finish();
    }
}
