/*
 * Builds a button from the same expandable_layout as ExpandableButton but uses only its back icon,
 * option icon and text field. init colors the frame from the saved buttons color in the
 * TouchBarPreference store and hooks a shrink animation to touch-downs on both icons. Unlike
 * ExpandableButton, it applies no icon tint and does not look up the seek bar. Every constructor
 * runs init, and the getters let callers set the icon, handle the text field and recolor the
 * frame.
 */
package com.pro.touchbar.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pro.touchbar.R;
import com.pro.touchbar.ReverseInterpolator;

public class GoogleButton extends LinearLayout{

    GradientDrawable bgButton;
    String buttonColor;
    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";

    ImageView imageView;
    EditText editText;
    RelativeLayout expandableLayout;
    ImageView option;

    public GoogleButton(Context context) {
        super(context);
        init();
    }

    public GoogleButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GoogleButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GoogleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.expandable_layout, this);
        expandableLayout = findViewById(R.id.expandable_layout);
        // The cast requires the frame's background to be a GradientDrawable. getBgButton returns
        // this same object, so recoloring through it changes the frame directly.
        bgButton = (GradientDrawable) expandableLayout.getBackground();

        imageView = findViewById(R.id.back_item);
        preferences = getContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);


        option = findViewById(R.id.option_item);
        option.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN starts the animation, and returning false passes the touch on
                // so the option icon's click listener still runs.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    option.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                }
                return false;
            }
        });

        imageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    // The frame and the icon are animated with the same scale, duration and
                    // interpolator, so they move in step.
                    expandableLayout.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                    imageView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                }
                return false;
            }
        });

        editText = findViewById(R.id.edit_text_item);

        // A saved string that Color.parseColor cannot parse throws here and stops construction;
        // with nothing saved, the frame gets #474A51.
        buttonColor = preferences.getString(getResources().getString(R.string.buttons_color_key), "#474A51");
        bgButton.setColor(Color.parseColor(buttonColor));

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

    public EditText getEditText() {
        return editText;
    }

    public ImageView getOption() {
        return option;
    }

    public GradientDrawable getBgButton() {
        return bgButton;
    }
}
