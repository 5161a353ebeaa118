/*
 * Stand-in for the colour picker dialog library (com.pes.materialcolorpicker:library is not served
 * here): a dialog with a slider for alpha, red, green and blue starting at the given values, a
 * swatch of the colour they make, and a button that hands Color.argb(...) of them to the callback.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPicker extends Dialog {

    private static final String[] CHANNELS = {"Alpha", "Red", "Green", "Blue"};
    private final SeekBar[] sliders = new SeekBar[CHANNELS.length];
    private final View swatch;
    private ColorPickerCallback callback;

    public ColorPicker(Activity activity, int alpha, int red, int green, int blue) {
        super(activity);
        int[] values = {alpha, red, green, blue};
        int height = (int) (48 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(height / 3, height / 3, height / 3, height / 3);
        swatch = new View(activity);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        for (int i = 0; i < CHANNELS.length; i++) {
            TextView label = new TextView(activity);
            label.setText(CHANNELS[i]);
            layout.addView(label);
            sliders[i] = new SeekBar(activity);
            sliders[i].setMax(255);
            sliders[i].setProgress(values[i]);
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(sliders[i]);
        }
        swatch.setBackgroundColor(getColor());
        // The real dialog also offers a hex code field; this stub has only the four sliders and
        // this button.
        Button select = new Button(activity);
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onColorChosen(getColor());
                }
            }
        });
        layout.addView(select);
        setContentView(layout);
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }

    private int getColor() {
        return Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
    }
}
