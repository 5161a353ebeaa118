package com.pro.touchbar.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pro.touchbar.R;
import com.pro.touchbar.service.TouchBarService;

/**
 * A settings screen with the back button and the touch bar's start/stop button that
 * ActivityAppDetector and ActivityButtonsDocks have, for the screens written after them.
 */
public abstract class ActivitySubScreen extends AppCompatActivity {

    ImageButton back;
    ImageButton refresh;
    Intent startTouchBarService;

    /**
     * Binds back and refresh in the content view; the icon of refresh shows the action of its next
     * tap.
     */
    protected void setBackAndRefresh() {
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startTouchBarService = new Intent(this, TouchBarService.class);
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMyServiceRunning(ActivitySubScreen.this, TouchBarService.class)) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        setDrawable();
    }

    /**
     * Also used by ShortcutHomeScreen, which has no screen of its own.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void setDrawable() {
        if (isMyServiceRunning(ActivitySubScreen.this, TouchBarService.class)) {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
        }
    }

    /**
     * If the service is not running, the stop has no effect and this only starts it.
     */
    public void restartTouchBar() {
        stopService(startTouchBarService);
        startService(startTouchBarService);
    }
}
