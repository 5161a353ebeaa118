/*
 * Builds one touch-bar button: init inflates button_layout into this LinearLayout, then colors its
 * rounded background and its icon from values saved in the TouchBarPreference store. Every
 * constructor runs init, so a button built in code or from XML comes out the same. A touch-down on
 * the icon plays a shrink animation on both the frame and the icon but does not consume the event,
 * so clicks still go to any listener the caller adds through getImageView.
 */
package com.pro.touchbar.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pro.touchbar.R;
import com.pro.touchbar.ReverseInterpolator;

public class ButtonLayout extends LinearLayout{

    GradientDrawable bgButton;
    LinearLayout linearLayout;
    String buttonColor;
    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    ImageView imageView;
    LinearLayout buttonLayout;
    String iconsColorString;

    public ButtonLayout(Context context) {
        super(context);
        init();
    }

    public ButtonLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ButtonLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ButtonLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.button_layout, this);
        buttonLayout = findViewById(R.id.button_layout);
        // The cast requires button_layout's background to be a GradientDrawable, because setColor
        // below recolors it in place.
        bgButton = (GradientDrawable) buttonLayout.getBackground();

        imageView = findViewById(R.id.item);

        preferences = getContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);
        // Color.parseColor throws IllegalArgumentException for a saved string it cannot read. The
        // default #FFFFFFFF is opaque white, and MULTIPLY by white leaves the icon's own colors
        // unchanged.
        iconsColorString = preferences.getString(getResources().getString(R.string.icons_color_key), "#FFFFFFFF");
        imageView.setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);
        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    buttonLayout.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                    imageView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                }
                // Returning false leaves the touch unconsumed, so click listeners still fire.
                return false;
            }
        });

        buttonColor = preferences.getString(getResources().getString(R.string.buttons_color_key), "#474A51");
        bgButton.setColor(Color.parseColor(buttonColor));

    }

    public boolean isColorDark(int color){
        // This is the weighted luma of the RGB channels, inverted into 0..1. For the default
        // button color #474A51 it is (0.299*71 + 0.587*74 + 0.114*81)/255 ≈ 0.29, so darkness ≈
        // 0.71 and the color counts as dark. Pure white gives 0 and counts as light, and exactly
        // 0.5 counts as dark.
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

    public void setDrawable(Drawable drawable){
        imageView.setImageDrawable(drawable);
    }

    public ImageView getImageView(){
        return imageView;
    }

    @Override
    public void setTag(Object tag){
        imageView.setTag(tag);
    }

}
