/*
 * Keeps the user on a setup screen until three special permissions are granted: drawing over other
 * apps, changing system settings, and notification policy (Do Not Disturb) access. Tapping a card
 * opens the matching system settings screen. checkPermission colors each card green or the primary
 * color and sets the floating button's icon. It runs from onCreate, onStart, onResume and
 * onRestart, so coming back from a settings screen refreshes the cards, and once all three are
 * granted it opens ActivityMain and finishes. Below API 23 the screen opens ActivityMain straight
 * away.
 */
package com.pro.touchbar.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pro.touchbar.R;
import com.pro.touchbar.custom.CardLayout;

public class ActivityPermissions extends AppCompatActivity implements View.OnClickListener {

    /**
     * One card per permission, each routed through onClick by its view id.
     */
    CardLayout overlayPermission, systemSettingsPermission, dndPermission;
    FloatingActionButton goToMain;
    NotificationManager notificationManager;
    /**
     * Shared by the click cases and reassigned on each tap.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        overlayPermission = findViewById(R.id.overlay_permission);
        systemSettingsPermission = findViewById(R.id.system_settings_permission);
        dndPermission = findViewById(R.id.dnd_permission);
        goToMain = findViewById(R.id.go_to_main);

        goToMain.setOnClickListener(this);
        overlayPermission.setOnClickListener(this);
        systemSettingsPermission.setOnClickListener(this);
        dndPermission.setOnClickListener(this);

        // Settings.canDrawOverlays, Settings.System.canWrite and isNotificationPolicyAccessGranted
        // exist only from API 23 (M), so older devices go directly to ActivityMain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            startActivity(new Intent(ActivityPermissions.this, ActivityMain.class));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.overlay_permission:
                // The data URI is a string resource followed by this app's package name, so the
                // settings screen opens on this app's own entry. The request code is not read
                // back; the cards refresh through the lifecycle callbacks when this activity
                // returns to the front.
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;
            case R.id.system_settings_permission:
                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse(getResources().getString(R.string.package_) + getPackageName()));
                startActivityForResult(intent, 0);
                break;
            case R.id.dnd_permission:
                // No data URI here, so this opens the general notification policy access screen.
                intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
                break;
            case R.id.go_to_main:
                // Uses the same three checks as checkPermission, so tapping the button does
                // nothing until every permission is granted.
                if (Settings.canDrawOverlays(this) && Settings.System.canWrite(this) && notificationManager.isNotificationPolicyAccessGranted()) {
                    startActivity(new Intent(ActivityPermissions.this, ActivityMain.class));
                    finish();
                }
                break;
        }
    }

    /**
     * Reads the three grants and colors each card on its own, then judges all three together. For
     * example, overlay granted but system settings not gives a green card, a primary-colored card,
     * and the red denied button.
     */
    public void checkPermission() {
        if (Settings.canDrawOverlays(this)) {
            overlayPermission.setCardImageColor(getResources().getColor(R.color.green));
        } else {
            overlayPermission.setCardImageColor(getResources().getColor(R.color.colorPrimary));
        }
        if (Settings.System.canWrite(this)) {
            systemSettingsPermission.setCardImageColor(getResources().getColor(R.color.green));
        } else {
            systemSettingsPermission.setCardImageColor(getResources().getColor(R.color.colorPrimary));
        }
        if (notificationManager.isNotificationPolicyAccessGranted()) {
            dndPermission.setCardImageColor(getResources().getColor(R.color.green));
        } else {
            dndPermission.setCardImageColor(getResources().getColor(R.color.colorPrimary));
        }
        // When every grant is present this navigates on its own, so returning from the last
        // settings screen forwards the user without a tap on the button.
        if (Settings.canDrawOverlays(this) && Settings.System.canWrite(this) && notificationManager.isNotificationPolicyAccessGranted()) {
            startActivity(new Intent(ActivityPermissions.this, ActivityMain.class));
            finish();
            goToMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_go));
            goToMain.setColorFilter(ContextCompat.getColor(this, R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
        } else {
            goToMain.setImageDrawable(getResources().getDrawable(R.drawable.ic_denied));
            goToMain.setColorFilter(ContextCompat.getColor(this, R.color.red), android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Runs again on each return to visibility, such as backing out of a settings screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }
    }

}
