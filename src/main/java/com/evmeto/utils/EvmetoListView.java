/*
 * A plain ListView subclass; only the two-argument constructor exists, which is the one layout
 * inflation calls.
 */
package com.evmeto.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that register_user_fragment inflates for the scanned UPCs.
 */
public class EvmetoListView extends ListView {

    public EvmetoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
