package com.callavio.imgloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps, keyed by the asset link and sized by bitmap bytes. Files on
 * disk are kept by AssetCacher, not here.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    /**
     * Settings for a new cache.
     */
    public static class ImageCacheParams {
        private int memCacheSize = 5 * 1024 * 1024;

        public ImageCacheParams() {}

        /**
         * Sizes the memory cache as a share of the heap the system gives the app.
         * @param percent share between 0.01 and 0.8
         */
        public void setMemCacheSizePercent(Context ctx, float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8");
            }
            int memoryClassMb = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            memCacheSize = Math.round(percent * memoryClassMb * 1024 * 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * The cache is not kept in a retained fragment, so fragmentManager may be null: each call
     * creates a cache for its caller to hold.
     */
    public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheParams params) {
        return new ImageCache(params != null ? params : new ImageCacheParams());
    }

    /**
     * Returns null on a miss.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return key != null ? mMemoryCache.get(key) : null;
    }

    /**
     * A null key or bitmap (a failed decode) is ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }
}
