/*
 * Builds a button that pairs an icon with an option icon, a seek bar and a text field inside one
 * rounded frame inflated from expandable_layout. init colors the frame from the saved buttons
 * color, and tints both icons and the seek bar's progress from the saved icons color; both values
 * come from the TouchBarPreference store, and every constructor runs init. Touch-downs on either
 * icon play a shrink animation without consuming the event. The getters expose the inner views and
 * the background drawable so callers can attach listeners, fill in values or recolor the frame.
 */
package com.pro.touchbar.custom;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pro.touchbar.R;
import com.pro.touchbar.ReverseInterpolator;

public class ExpandableButton extends LinearLayout{

    GradientDrawable bgButton;
    String buttonColor;
    SharedPreferences preferences;
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    String iconsColorString;

    ImageView imageView;
    SeekBar seekBar;
    EditText editText;
    RelativeLayout expandableLayout;
    ImageView option;

    public ExpandableButton(Context context) {
        super(context);
        init();
    }

    public ExpandableButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ExpandableButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.expandable_layout, this);
        expandableLayout = findViewById(R.id.expandable_layout);
        // The cast requires expandable_layout's background to be a GradientDrawable, since it is
        // recolored below and exposed through getBgButton. mutate() gives each button its own
        // color, so recoloring one (a theme row, say) leaves the others as they are.
        bgButton = (GradientDrawable) expandableLayout.getBackground().mutate();

        imageView = findViewById(R.id.back_item);
        preferences = getContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);
        // With the default #FFFFFFFF the MULTIPLY filter leaves the icons unchanged. A saved color
        // scales each channel by its fraction; for example, a red of 0x80 roughly halves the
        // icon's red. A saved string that Color.parseColor cannot read throws during construction.
        iconsColorString = preferences.getString(getResources().getString(R.string.icons_color_key), "#FFFFFFFF");
        imageView.setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);

        option = findViewById(R.id.option_item);
        option.setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);
        option.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the option icon shrinks here, while a touch on the back icon below also
                // shrinks the whole frame.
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
                    expandableLayout.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                    imageView.animate().scaleX(0.9f).scaleY(0.9f).setDuration(400).setInterpolator(new ReverseInterpolator());
                }
                // Returning false lets the event reach any click listener set through
                // getImageView.
                return false;
            }
        });

        seekBar = findViewById(R.id.seekbar_item);
        // The progress track takes the same tint as the icons, so the seek bar and icons match.
        seekBar.getProgressDrawable().setColorFilter(Color.parseColor(iconsColorString), PorterDuff.Mode.MULTIPLY);
        editText = findViewById(R.id.edit_text_item);

        // Default button color when none is saved; parseColor reads this six-digit form as fully
        // opaque.
        buttonColor = preferences.getString(getResources().getString(R.string.buttons_color_key), "#474A51");
        bgButton.setColor(Color.parseColor(buttonColor));

    }

    public boolean isColorDark(int color){
        // This is the same test as in ButtonLayout: saved icons color #FFFFFFFF gives darkness 0,
        // so light, and #000000 gives 1, so dark.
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

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getOption() {
        return option;
    }

    /**
     * Returns the mutated background, so calling setColor on it changes only this button's frame.
     */
    public GradientDrawable getBgButton() {
        return bgButton;
    }
}
