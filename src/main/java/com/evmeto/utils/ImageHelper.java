/*
 * Downloads an image from a URL on a background thread and passes it to a single listener on the
 * main thread. The caller's index travels with the bitmap in an EvmetoBitmapWrapper, so results
 * arriving in any order can be matched to their requests.
 */
package com.evmeto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageHelper {
    
    private ImageRetrieverListener mListener;
    
    private class BitmapLoaderTask extends AsyncTask<String, Void, EvmetoBitmapWrapper>
    {
        
        @Override
        protected EvmetoBitmapWrapper doInBackground(String... params)
        {
            // params comes from the execute() call: params[0] is the url.
            EvmetoBitmapWrapper evmetoBmp = new EvmetoBitmapWrapper();
            // On a URL or I/O error the wrapper is still delivered, with a null bitmap and its
            // index.
            evmetoBmp.bitmapIndex = Integer.parseInt(params[1]);
            
            try {
                URL urlObj = new URL(params[0]);
                HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                InputStream is = con.getInputStream();
                // decodeStream returns null when the bytes are not a decodable image, so the
                // wrapper can carry a null bitmap even without an exception.
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                evmetoBmp.bitmap = bmp;
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return evmetoBmp;
        }

        /**
         * Expects a listener to be set before the download completes; mListener is used without a
         * null check.
         */
        protected void onPostExecute(EvmetoBitmapWrapper result) {
            mListener.onImageRetrieved(result);
        }
    }
    
    public interface ImageRetrieverListener{
        public void onImageRetrieved(EvmetoBitmapWrapper w);
    }
    
    public void setImageRetrieverListener(ImageRetrieverListener listener){
        mListener = listener;
    }
    
    /**
     * The index is sent as a String because the task's parameters are Strings, and doInBackground
     * parses it back.
     */
    public void loadImageFromUrl(String url, int index) {
        new BitmapLoaderTask().execute(url, String.valueOf(index));

    }

}
