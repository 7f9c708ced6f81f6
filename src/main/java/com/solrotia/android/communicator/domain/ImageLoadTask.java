/*
 * Fetches and decodes an image off the main thread, then on the main thread sets it on the view
 * and calls the listener. The listener is told even when the download or decoding fails, so a
 * caller waiting on several images can count completions. Set the listener before execute so it is
 * in place when onPostExecute runs.
 */
package com.solrotia.android.communicator.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** Downloads the image at url, sets it on the view, then tells its LoadListener, if any. */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final ImageView view;
    private final String url;
    private LoadListener loadListener;

    public ImageLoadTask(ImageView view, Context context, String url) {
        this.view = view;
        this.url = url;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    protected Bitmap doInBackground(Void... none) {
        try (InputStream in = new URL(url).openStream()) {
            // decodeStream returns null for data it cannot decode, which is then handled the same
            // as a failed download.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w("ImageLoadTask", "Can't load " + url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On failure the view keeps whatever image it already had.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }
}
