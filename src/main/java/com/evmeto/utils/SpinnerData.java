/*
 * Spinner item whose label comes from toString, which an ArrayAdapter uses for display, while
 * getValue returns the id.
 */
package com.evmeto.utils;

/**
 * A spinner entry: the text it shows and the id it stands for.
 */
public class SpinnerData {
    private String text;
    public String value;

    public SpinnerData(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
