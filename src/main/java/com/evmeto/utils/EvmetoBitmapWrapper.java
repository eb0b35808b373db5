package com.evmeto.utils;

import android.graphics.Bitmap;

     /*
     * Simple object needed to store both a Bitmap and an index
     * related to that bitmap
     */
public class EvmetoBitmapWrapper
{
    public Bitmap  bitmap;
    /**
     * Echoes the index given to loadImageFromUrl, so callers can match results.
     */
    public int     bitmapIndex;
}
