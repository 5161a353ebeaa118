/*
 * Lists touch bar themes from the "Themes" node of the Firebase Realtime Database and lets the
 * user apply one. A FirebaseRecyclerAdapter binds each Theme to a ThemeViewHolder. The holder
 * paints a preview bar in the theme's background, button and icon colors. Tapping a card writes
 * those three color strings to the "TouchBarPreference" shared preferences, then stops and starts
 * TouchBarService. A toolbar button also starts or stops that service, and its icon follows the
 * result of isMyServiceRunning. The adapter keeps listening to the database until onDestroy calls
 * cleanup.
 */
package com.pro.touchbar.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.FirebaseDatabase;
import com.pro.touchbar.R;
import com.pro.touchbar.adapter.Theme;
import com.pro.touchbar.custom.ExpandableButton;
import com.pro.touchbar.service.TouchBarService;

public class ActivityThemes extends AppCompatActivity {

    RecyclerView themesList;
    FirebaseDatabase firebaseDatabase;
    FirebaseRecyclerAdapter<Theme, ThemeViewHolder> firebaseRecyclerAdapter;
    ImageButton back, refresh;
    Intent startTouchBarService;

    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    /**
     * Name of the private preferences file opened for both editor and preferences.
     */
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        editor = getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE).edit();
        preferences = this.getSharedPreferences(TOUCHBAR_PREFERENCES, MODE_PRIVATE);

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        startTouchBarService = new Intent(ActivityThemes.this, TouchBarService.class);
        refresh = findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows what the next tap will do. If the service is running, this tap
                // stops it and shows ic_start. If it is stopped, this tap starts it and shows
                // ic_stop.
                if (isMyServiceRunning(TouchBarService.class)) {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
                    stopService(startTouchBarService);
                } else {
                    refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
                    startService(startTouchBarService);
                }
            }
        });
        // Sets the first icon from the service's current state, before any tap.
        setDrawable();

        firebaseDatabase = FirebaseDatabase.getInstance();

        themesList = findViewById(R.id.themes_list);
        // The arguments are the model class, the item layout, the holder class and the database
        // reference. Each child under Themes is turned into a Theme and bound in
        // populateViewHolder.
        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<Theme, ThemeViewHolder>(
                Theme.class,
                R.layout.item_theme,
                ThemeViewHolder.class,
                firebaseDatabase.getReference().child("Themes")
        ) {
            @Override
            protected void populateViewHolder(final ThemeViewHolder holder, final Theme model, int position) {
                holder.themeName.setText(model.getThemeNameKey());
                // Colors are painted, and the card made clickable, only when all three color
                // strings are non-empty. A theme with any empty color shows just its name.
                // Color.parseColor accepts forms such as "#RRGGBB" and throws
                // IllegalArgumentException on text it cannot read.
                if (!model.getBackgroundColorKey().equals("") && !model.getButtonColorKey().equals("") && !model.getIconsColorKey().equals("")) {
                    holder.itemBackground.setBackgroundColor(Color.parseColor(model.getBackgroundColorKey()));
                    holder.itemButton1.getBgButton().setColor(Color.parseColor(model.getButtonColorKey()));
                    // MULTIPLY scales each channel of the icon by the theme color, so white icon
                    // pixels take exactly the theme's icon color.
                    holder.itemButton1.getImageView().setColorFilter(Color.parseColor(model.getIconsColorKey()), PorterDuff.Mode.MULTIPLY);
                    holder.itemButton2.getBgButton().setColor(Color.parseColor(model.getButtonColorKey()));
                    holder.itemButton2.getImageView().setColorFilter(Color.parseColor(model.getIconsColorKey()), PorterDuff.Mode.MULTIPLY);
                    holder.itemButton3.getBgButton().setColor(Color.parseColor(model.getButtonColorKey()));
                    holder.itemButton3.getImageView().setColorFilter(Color.parseColor(model.getIconsColorKey()), PorterDuff.Mode.MULTIPLY);
                    holder.itemButton4.getBgButton().setColor(Color.parseColor(model.getButtonColorKey()));
                    holder.itemButton4.getImageView().setColorFilter(Color.parseColor(model.getIconsColorKey()), PorterDuff.Mode.MULTIPLY);
                    holder.themeCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The preference keys come from string resources, so any code reading
                            // these colors has to use the same resources.
                            editor.putString(getResources().getString(R.string.background_color_key), model.getBackgroundColorKey());
                            editor.apply();
                            editor.putString(getResources().getString(R.string.buttons_color_key), model.getButtonColorKey());
                            editor.apply();
                            editor.putString(getResources().getString(R.string.icons_color_key), model.getIconsColorKey());
                            editor.apply();
                            // Restarted so the service is recreated after the new colors are
                            // saved.
                            restartTouchBar();
                        }
                    });
                }
            }
        };

        themesList.setLayoutManager(new LinearLayoutManager(this));
        themesList.setAdapter(firebaseRecyclerAdapter);

    }

    @Override
    protected void onDestroy() {
        // Stops the adapter listening to the Themes node.
        firebaseRecyclerAdapter.cleanup();
        super.onDestroy();
    }

    /**
     * Walks the running services and compares each fully qualified class name with serviceClass.
     * Integer.MAX_VALUE puts no cap on the list. From API 26 getRunningServices reports only the
     * caller's own services, which is enough here because the service checked belongs to this app.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;

    }

    public void setDrawable() {
        if (isMyServiceRunning(TouchBarService.class)) {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        } else {
            refresh.setImageDrawable(getResources().getDrawable(R.drawable.ic_start));
        }
    }

    /**
     * If the service is not running, stopService has nothing to stop and startService still starts
     * it. Applying a theme therefore always leaves the touch bar running.
     */
    public void restartTouchBar() {
        stopService(startTouchBarService);
        startService(startTouchBarService);
    }

    /**
     * Must be public and static with a View constructor, because FirebaseRecyclerAdapter creates
     * it by reflection from the class passed in. Views are looked up once per item view and read
     * directly by populateViewHolder.
     */
    public static class ThemeViewHolder extends RecyclerView.ViewHolder {

        LinearLayout themeCard, itemBackground;
        ExpandableButton itemButton1, itemButton2, itemButton3, itemButton4;
        TextView themeName;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            themeCard = itemView.findViewById(R.id.item_theme_card);
            themeName = itemView.findViewById(R.id.theme_name);
            itemBackground = itemView.findViewById(R.id.item_touchbar_preview);
            itemButton1 = itemView.findViewById(R.id.item_button_1);
            itemButton2 = itemView.findViewById(R.id.item_button_2);
            itemButton3 = itemView.findViewById(R.id.item_button_3);
            itemButton4 = itemView.findViewById(R.id.item_button_4);
        }
    }

    /**
     * Defers to the default back handling, which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
