package com.flask.colorpicker;

/**
 * Stand-in for the colour picker library (not served by any registry here): told of each colour picked.
 */
public interface OnColorChangedListener {

    void onColorChanged(int color);
}
