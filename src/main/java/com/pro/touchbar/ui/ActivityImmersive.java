package com.pro.touchbar.ui;

import android.os.Bundle;
import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pro.touchbar.R;

/**
 * The system's immersive mode for all apps, so that the touch bar can stand in for a hidden
 * navigation bar. The choice is written to the global setting policy_control, which needs
 * WRITE_SECURE_SETTINGS, a permission a user grants from a computer.
 */
public class ActivityImmersive extends ActivitySubScreen {

    final String POLICY_CONTROL = "policy_control";
    RadioGroup immersiveModes;
    String policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_immersive);

        setBackAndRefresh();

        immersiveModes = findViewById(R.id.immersive_modes);
        // The current setting is checked before the listener is attached, so opening the screen
        // writes nothing.
        policy = Settings.Global.getString(getContentResolver(), POLICY_CONTROL);
        if ("immersive.navigation=*".equals(policy)) {
            immersiveModes.check(R.id.immersive_navigation);
        } else if ("immersive.status=*".equals(policy)) {
            immersiveModes.check(R.id.immersive_status);
        } else if ("immersive.full=*".equals(policy)) {
            immersiveModes.check(R.id.immersive_full);
        } else {
            immersiveModes.check(R.id.immersive_none);
        }
        immersiveModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.immersive_navigation:
                        setPolicy("immersive.navigation=*");
                        break;
                    case R.id.immersive_status:
                        setPolicy("immersive.status=*");
                        break;
                    case R.id.immersive_full:
                        setPolicy("immersive.full=*");
                        break;
                    default:
                        setPolicy("");
                        break;
                }
            }
        });
    }

    private void setPolicy(String value) {
        try {
            Settings.Global.putString(getContentResolver(), POLICY_CONTROL, value);
        } catch (SecurityException e) {
            Toast.makeText(this, "Grant WRITE_SECURE_SETTINGS from a computer first", Toast.LENGTH_LONG).show();
        }
    }
}
