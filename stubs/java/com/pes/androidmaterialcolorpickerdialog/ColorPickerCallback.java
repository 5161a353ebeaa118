/*
 * Stand-in for the colour picker dialog library (com.pes.materialcolorpicker:library is not served
 * here): see ColorPicker.
 */
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {

    void onColorChosen(int color);
}
