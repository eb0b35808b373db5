/*
 * Loads a remote image into a view without letting a late reply overwrite a newer one.
 */
package com.evmeto.utils;

import android.widget.ImageView;

public class ImageLoader {

    /**
     * Tags the view with the URL and loads the image through ImageHelper. The bitmap is shown only
     * if the view still carries that URL when it arrives.
     */
    public static void setImageAsync(final ImageView view, final String url) {
        // The tag marks this view's latest request; if the view is given another URL before the
        // reply, the check below drops the old bitmap, and a null bitmap leaves the view
        // unchanged.
        view.setTag(url);
        ImageHelper helper = new ImageHelper();
        helper.setImageRetrieverListener(new ImageHelper.ImageRetrieverListener() {
            public void onImageRetrieved(EvmetoBitmapWrapper w) {
                if (w.bitmap != null && url.equals(view.getTag())) {
                    view.setImageBitmap(w.bitmap);
                }
            }
        });
        helper.loadImageFromUrl(url, 0);
    }
}
