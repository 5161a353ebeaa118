/*
 * Shows one color swatch with a caption, inflated from color_card into this RelativeLayout. When
 * the card is built from XML, readAttr runs after init, paints the swatch from the swatchColor
 * attribute (colorPrimary when absent) and sets the caption from swatchText. setColor repaints the
 * swatch later.
 */
package com.pro.touchbar.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pro.touchbar.R;

public class ColorCard extends RelativeLayout {

    ImageView imageView;
    TextView textView;
    TypedArray typedArray;
    int image;
    String text;

    /**
     * Without attributes only the layout is inflated; the swatch and caption keep whatever
     * color_card declares.
     */
    public ColorCard(Context context) {
        super(context);
        init();
    }

    public ColorCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttr(context, attrs);
    }

    public ColorCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }

    private void init(){

        LayoutInflater.from(getContext()).inflate(R.layout.color_card, this);
        imageView = findViewById(R.id.color_image);
        textView = findViewById(R.id.color_description);

    }

    private void readAttr(Context context, AttributeSet attributeSet){
        typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ColorCard);
        // The color is painted as the image view's background rather than as a tint, so the whole
        // view area shows it.
        image = typedArray.getInt(R.styleable.ColorCard_swatchColor, getResources().getColor(R.color.colorPrimary));
        text = typedArray.getString(R.styleable.ColorCard_swatchText);
        typedArray.recycle();
        imageView.setBackgroundColor(image);
        textView.setText(text);
    }

    public ImageView getImageView(){
        return imageView;
    }

    public void setColor(int color){
        imageView.setBackgroundColor(color);
    }

}
