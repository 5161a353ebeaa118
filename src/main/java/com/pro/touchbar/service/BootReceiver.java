/*
 * Keeps no state between broadcasts: one check of the action and a stored flag, then at most one
 * service start.
 */
package com.pro.touchbar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pro.touchbar.R;

/**
 * Starts the touch bar after the phone boots, when start_after_boot_key is on.
 */
public class BootReceiver extends BroadcastReceiver {

    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action check keeps other broadcasts delivered here from starting the bar; an absent
        // key counts as off.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(context.getResources().getString(R.string.start_after_boot_key), false)) {
            context.startService(new Intent(context, TouchBarService.class));
        }
    }
}
