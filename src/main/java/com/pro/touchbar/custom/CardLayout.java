/*
 * Builds a settings card whose title, description, tinted image and visible sections come from
 * CardLayout XML attributes, while the controls inside those sections start from values saved in
 * the TouchBarPreference store. The two- and three-argument constructors run init first, which
 * inflates card_layout, looks up the controls and restores saved state. They then run readAttr,
 * which fills the header and shows or hides each section, and which needs the views init found.
 * The getters expose the controls so a caller can attach listeners and set values not restored
 * here. The one-argument constructor only builds the CardView, so nothing is looked up and every
 * getter returns null.
 */
package com.pro.touchbar.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pro.touchbar.R;

public class CardLayout extends CardView {

    /**
     * Name of the preference file; the other custom views use the same name, so they all read one
     * store.
     */
    final String TOUCHBAR_PREFERENCES = "TouchBarPreference";
    SharedPreferences preferences;

    TypedArray typedArray;
    ImageView cardImage;
    int cardImageColor;
    int image;
    String titleString;
    TextView title;
    String descriptionString;
    TextView description;

    CheckBox enableAutoHide;
    boolean enableAutoHideBoolean;

    View modesLayout;
    boolean modesLayoutBoolean;

    /**
     * Saved compact mode: the none, slide-left or slide-right key string, defaulting to the none
     * key.
     */
    String compactMode;
    RadioButton none, enableSlideLeft, enableSlideRight;

    View autoHideDelayLayout;
    boolean autohideDelayLayoutBoolean;

    View vibrationLayout;
    boolean vibrationLayoutBoolean;

    View lockscreenLayout;
    boolean lockscreenLayoutBoolean;

    View rebootLayout;
    boolean rebootLayoutBoolean;

    TextView autoHideDelayText;
    SeekBar autoHideDelaySeekBar;

    /**
     * Set from the helpSlideLayout attribute, and decides whether noneOptionsLayout is shown.
     */
    boolean helpSlideLayoutBoolean;

    View noneOptionsLayout;
    CheckBox enableEdgeLeft;
    boolean handleLeftBoolean;
    CheckBox enableSlideCenter;
    boolean slideCenterBoolean;
    CheckBox enableEdgeRight;
    boolean handleRightBoolean;

    TextView edgeWidthProgressText;
    SeekBar edgeWidthSeekBar;
    TextView edgeHeightProgressText;
    SeekBar edgeHeightSeekBar;

    CheckBox enableVibration;

    CheckBox enableOnLockscreen;

    CheckBox enableStartAfterBoot;

    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        readAttr(context, attrs);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }

    private void init() {

        preferences = getContext().getSharedPreferences(TOUCHBAR_PREFERENCES, Context.MODE_PRIVATE);

        LayoutInflater.from(getContext()).inflate(R.layout.card_layout, this);
        cardImage = findViewById(R.id.card_image);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);

        modesLayout = findViewById(R.id.modes_layout);
        none = modesLayout.findViewById(R.id.none_compact_mode);
        enableSlideLeft = modesLayout.findViewById(R.id.enable_slide_left);
        enableSlideRight = modesLayout.findViewById(R.id.enable_slide_right);
        // The stored mode string picks which of the three radio buttons starts checked. A string
        // that matches none of the three keys leaves all of them unchecked.
        compactMode = preferences.getString(getContext().getResources().getString(R.string.compact_modes_key), getContext().getResources().getString(R.string.none_key));
        if (compactMode.equals(getContext().getResources().getString(R.string.none_key))){
            none.setChecked(true);
        }else if (compactMode.equals(getContext().getResources().getString(R.string.slide_left_key))){
            enableSlideLeft.setChecked(true);
        }else if (compactMode.equals(getContext().getResources().getString(R.string.slide_right_key))){
            enableSlideRight.setChecked(true);
        }

        autoHideDelayLayout = findViewById(R.id.auto_hide_delay_layout);
        noneOptionsLayout = findViewById(R.id.none_options);
        enableAutoHide = autoHideDelayLayout.findViewById(R.id.enable_auto_hide);
        // Auto-hide starts unchecked unless the saved value is true. The delay seek bar and its
        // label are only looked up; their progress and text are left for the caller to set.
        enableAutoHideBoolean = preferences.getBoolean(getContext().getResources().getString(R.string.auto_hide_key), false);
        enableAutoHide.setChecked(enableAutoHideBoolean);
        autoHideDelaySeekBar = autoHideDelayLayout.findViewById(R.id.auto_hide_delay_progress);
        autoHideDelayText = autoHideDelayLayout.findViewById(R.id.auto_hide_delay_progress_text);
        // The edge and slide-center controls are looked up only when the saved mode is the none
        // key. In any other mode these fields stay null, so the three edge/center checkbox getters
        // and the four edge size getters return null and callers must check before use.
        // noneOptionsLayout itself is found either way, since readAttr sets its visibility.
        if(compactMode.equals(getContext().getResources().getString(R.string.none_key))){
            enableEdgeLeft = noneOptionsLayout.findViewById(R.id.enable_edge_left);
            handleLeftBoolean = preferences.getBoolean(getResources().getString(R.string.edge_left_key), false);
            enableEdgeLeft.setChecked(handleLeftBoolean);
            enableSlideCenter = noneOptionsLayout.findViewById(R.id.enable_slide_center);
            slideCenterBoolean = preferences.getBoolean(getResources().getString(R.string.slide_center_key), false);
            enableSlideCenter.setChecked(slideCenterBoolean);
            enableEdgeRight = noneOptionsLayout.findViewById(R.id.enable_edge_right);
            handleRightBoolean = preferences.getBoolean(getResources().getString(R.string.edge_right_key), false);
            enableEdgeRight.setChecked(handleRightBoolean);
            edgeWidthSeekBar = noneOptionsLayout.findViewById(R.id.edges_width_progress);
            edgeWidthProgressText = noneOptionsLayout.findViewById(R.id.edges_width_progress_text);
            edgeHeightSeekBar = noneOptionsLayout.findViewById(R.id.edges_height_progress);
            edgeHeightProgressText = noneOptionsLayout.findViewById(R.id.edges_height_progress_text);
        }

        // The vibration, lockscreen and reboot checkboxes are looked up but not restored from
        // preferences here, so their checked state is whatever card_layout declares until a caller
        // sets it.
        vibrationLayout = findViewById(R.id.vibration_layout);
        enableVibration = vibrationLayout.findViewById(R.id.enable_vibration);

        lockscreenLayout = findViewById(R.id.lockscreen_layout);
        enableOnLockscreen = lockscreenLayout.findViewById(R.id.enable_on_lockscreen);

        rebootLayout = findViewById(R.id.reboot_layout);
        enableStartAfterBoot = rebootLayout.findViewById(R.id.enable_after_boot);

    }

    private void readAttr(Context context, AttributeSet attrs){

        // Every value is read before recycle(), since a TypedArray must not be used once it is
        // recycled.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLayout);
        // cardImageColor is read with getInt, so the attribute holds a color integer; when it is
        // absent the card uses colorPrimary.
        cardImageColor = typedArray.getInt(R.styleable.CardLayout_cardImageColor, getResources().getColor(R.color.colorPrimary));
        // imageSource defaults to resource id 0, and getDrawable(0) throws
        // Resources.NotFoundException, so each XML use of this card needs imageSource set.
        image = typedArray.getResourceId(R.styleable.CardLayout_imageSource, 0);
        // A missing title or description attribute gives null, which setText shows as empty text.
        titleString = typedArray.getString(R.styleable.CardLayout_titleText);
        descriptionString = typedArray.getString(R.styleable.CardLayout_descriptionText);
        modesLayoutBoolean = typedArray.getBoolean(R.styleable.CardLayout_modesLayout, false);
        helpSlideLayoutBoolean = typedArray.getBoolean(R.styleable.CardLayout_helpSlideLayout, false);
        autohideDelayLayoutBoolean = typedArray.getBoolean(R.styleable.CardLayout_autoHideLayout, false);
        vibrationLayoutBoolean = typedArray.getBoolean(R.styleable.CardLayout_vibrationLayout, false);
        lockscreenLayoutBoolean = typedArray.getBoolean(R.styleable.CardLayout_lockscreenLayout, false);
        rebootLayoutBoolean = typedArray.getBoolean(R.styleable.CardLayout_rebootLayout, false);
        typedArray.recycle();
        cardImage.setColorFilter(cardImageColor);
        cardImage.setImageDrawable(getResources().getDrawable(image));
        title.setText(titleString);
        description.setText(descriptionString);
        // Each section flag defaults to false, so a section appears only when its attribute is
        // true. For example, a card with only vibrationLayout="true" shows the header and the
        // vibration row and hides the modes, edge, auto-hide, lockscreen and reboot sections.
        if (modesLayoutBoolean){
            modesLayout.setVisibility(View.VISIBLE);
        }else {
            modesLayout.setVisibility(View.GONE);
        }
        if (helpSlideLayoutBoolean){
            noneOptionsLayout.setVisibility(View.VISIBLE);
        }else {
            noneOptionsLayout.setVisibility(View.GONE);
        }
        if (autohideDelayLayoutBoolean){
            autoHideDelayLayout.setVisibility(View.VISIBLE);
        }else {
            autoHideDelayLayout.setVisibility(View.GONE);
        }
        if (vibrationLayoutBoolean){
            vibrationLayout.setVisibility(View.VISIBLE);
        }else {
            vibrationLayout.setVisibility(View.GONE);
        }
        if (lockscreenLayoutBoolean){
            lockscreenLayout.setVisibility(View.VISIBLE);
        }else {
            lockscreenLayout.setVisibility(View.GONE);
        }
        if (rebootLayoutBoolean){
            rebootLayout.setVisibility(View.VISIBLE);
        }else {
            rebootLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Recolors the image after construction, replacing the tint readAttr applied from
     * cardImageColor.
     */
    public void setCardImageColor(int color){
        cardImage.setColorFilter(color);
    }

    /**
     * The three compact-mode radio buttons are found by init whatever the saved mode is.
     */
    public RadioButton getNone() {
        return none;
    }

    public RadioButton getEnableSlideLeft() {
        return enableSlideLeft;
    }

    public RadioButton getEnableSlideRight() {
        return enableSlideRight;
    }

    /**
     * Null unless the saved compact mode was the none key when this card was built.
     */
    public CheckBox getEnableEdgeLeft() {
        return enableEdgeLeft;
    }

    public CheckBox getEnableSlideCenter() {
        return enableSlideCenter;
    }

    public CheckBox getEnableEdgeRight() {
        return enableEdgeRight;
    }

    public TextView getEdgeWidthProgressText() {
        return edgeWidthProgressText;
    }

    public SeekBar getEdgeWidthSeekBar() {
        return edgeWidthSeekBar;
    }

    public TextView getEdgeHeightProgressText() {
        return edgeHeightProgressText;
    }

    public SeekBar getEdgeHeightSeekBar() {
        return edgeHeightSeekBar;
    }

    /**
     * Non-null whenever init ran, whatever the compact mode.
     */
    public CheckBox getEnableAutoHide() {
        return enableAutoHide;
    }

    public SeekBar getAutoHideDelaySeekBar() {
        return autoHideDelaySeekBar;
    }

    public TextView getAutoHideDelayText() {
        return autoHideDelayText;
    }

    public CheckBox getEnableVibration() {
        return enableVibration;
    }

    public CheckBox getEnableOnLockscreen() {
        return enableOnLockscreen;
    }

    public CheckBox getEnableStartAfterBoot() {
        return enableStartAfterBoot;
    }

}
