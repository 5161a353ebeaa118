package com.pro.touchbar.adapter;

/**
 * A theme as it is stored under Themes in the database: its colours as "#RRGGBB" or "#AARRGGBB"
 * strings and its name. The database writes and reads it under the names of its getters.
 */
public class Theme {

    private String backgroundColorKey;
    private String buttonColorKey;
    private String iconsColorKey;
    private String themeNameKey;

    /**
     * Needed by the database to build a theme it reads back.
     */
    public Theme() {
    }

    public Theme(String backgroundColorKey, String buttonColorKey, String iconsColorKey, String themeNameKey) {
        this.backgroundColorKey = backgroundColorKey;
        this.buttonColorKey = buttonColorKey;
        this.iconsColorKey = iconsColorKey;
        this.themeNameKey = themeNameKey;
    }

    public String getBackgroundColorKey() {
        return backgroundColorKey;
    }

    public String getButtonColorKey() {
        return buttonColorKey;
    }

    public String getIconsColorKey() {
        return iconsColorKey;
    }

    public String getThemeNameKey() {
        return themeNameKey;
    }
}
