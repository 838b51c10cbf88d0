/*
 * Process-wide loader that fills ImageViews with bitmaps fetched over HTTP. load() hides the view
 * for an empty URL, serves a bitmap from an in-memory LRU cache keyed by URL, and otherwise clears
 * the view and hands the fetch to a pool of three worker threads. Each worker downloads and
 * decodes the image, caches it on success, and posts the result to the main thread. The URL stored
 * as the view's tag decides there whether the result still applies, so a view reused for another
 * URL ignores late results.
 */
package com.renravel.wearbili.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class RemoteImageLoader {
    private static final RemoteImageLoader INSTANCE = new RemoteImageLoader();

    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final OkHttpClient mClient = new OkHttpClient();
    private final LruCache<String, Bitmap> mMemoryCache;

    RemoteImageLoader() {
        // The cache budget is one eighth of the max heap in KB, e.g. a 256 MB heap gives 262144 KB
        // and a 32768 KB cache; sizeOf counts in the same KB unit.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        mMemoryCache = new BitmapCache(maxKb / 8);
    }

    public static RemoteImageLoader get() {
        return INSTANCE;
    }

    public void clearMemoryCache() {
        mMemoryCache.evictAll();
    }

    public void load(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(View.GONE);
            imageView.setTag(null);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // The tag marks which URL this view currently wants; SetImageTask compares against it.
        imageView.setTag(url);
        Bitmap cached = mMemoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clears the old picture so a reused view does not show the previous image while
        // downloading.
        imageView.setImageDrawable(null);
        mExecutor.execute(new DownloadTask(url, imageView));
    }

    /**
     * Returns null on a non-success status, a missing body, any exception, or data BitmapFactory
     * cannot decode.
     */
    private Bitmap download(String imageUrl) {
        InputStream inputStream = null;
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(imageUrl)
                    .addHeader("User-Agent", "Mozilla/5.0")
                    .addHeader("Referer", "https://www.bilibili.com/")
                    .build();
            response = mClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            inputStream = response.body().byteStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception ignored) {
            return null;
        } finally {
            // Stream and response are closed in separate try blocks so a failure closing one does
            // not skip the other.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    class BitmapCache extends LruCache<String, Bitmap> {

        BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Kilobytes, matching the cache's max size unit; a bitmap under 1 KB counts as 0.
            return value.getByteCount() / 1024;
        }
    }

    class DownloadTask implements Runnable {
        private final RemoteImageLoader loader = RemoteImageLoader.this;
        private final String url;
        private final ImageView imageView;

        DownloadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Runs on a pool thread; failed downloads are not cached, so the next load of that URL
            // tries again.
            Bitmap bmp = loader.download(this.url);
            if (bmp != null) {
                loader.mMemoryCache.put(this.url, bmp);
            }
            loader.mMainHandler.post(new SetImageTask(this.imageView, this.url, bmp));
        }

        class SetImageTask implements Runnable {
            private final ImageView imageView;
            private final String url;
            private final Bitmap result;

            SetImageTask(ImageView imageView, String url, Bitmap result) {
                this.imageView = imageView;
                this.url = url;
                this.result = result;
            }

            @Override
            public void run() {
                Object currentTag = imageView.getTag();
                // Drops the result if the view was cleared or asked for a different URL since this
                // download started.
                if (currentTag == null || !url.equals(currentTag)) {
                    return;
                }
                if (result != null) {
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    // A failed download hides the view rather than leaving it blank.
                    imageView.setImageDrawable(null);
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
