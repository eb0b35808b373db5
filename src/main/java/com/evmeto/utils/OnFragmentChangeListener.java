package com.evmeto.utils;

import android.os.Bundle;

/*
 * Interface for handling interaction and switching between fragments in a
 * container
 */
public interface OnFragmentChangeListener {

    /**
     * Implemented by the host activity; EvmetoFragment casts the activity to it in onAttach.
     */
    public abstract void changeFragmentTo(Class<?> fragmentClass, Bundle bundle);

}
