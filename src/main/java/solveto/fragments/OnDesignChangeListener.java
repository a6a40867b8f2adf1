/*
 * Declares callbacks for a background colour change and for validation.
 */
package solveto.fragments;

public interface OnDesignChangeListener {
    void onBackgroundColorChange(String color);
    void onValidate();
}
