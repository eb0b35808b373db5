/*
 * Thin wrapper over the cached-reply database helper; either call opens the file, and the first
 * open of a new file runs onCreate.
 */
package com.evmeto.utils;

import android.content.Context;

import com.evmeto.utils.db.DatabaseHelper;

import java.io.IOException;

/**
 * Prepares the local database at startup: creates it with its table, then opens it.
 */
public class DataBaseHelper extends DatabaseHelper {

    public DataBaseHelper(Context context) {
        super(context);
    }

    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    public void openDataBase() {
        getReadableDatabase();
    }
}
