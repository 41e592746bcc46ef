/*
 * Puts Glide image loading behind one public entry point and adds three bitmap transformations.
 * The four-argument loadBitmap picks a RequestManager from whichever of Activity, support Fragment
 * or Context it gets. It passes a non-empty String path or an existing File to a private overload,
 * and in every other case it sets defalutResource on the view directly. NO_ACCOUNT turns off both
 * the placeholder and that fallback. Each transformation draws the source through a BitmapShader
 * onto a new bitmap: a centred circle, the whole bitmap with rounded corners, or a centred square
 * with rounded corners.
 */
package com.garvelix.youqubao.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garvelix.youqubao.R;

import java.io.File;

public class ImageLoaderUtil {
    /**
     * Sentinel for defalutResource: with it, no placeholder is set and no fallback image is
     * applied.
     */
    public static final int NO_ACCOUNT = -1;

    /**
     * defalutResource only decides whether a placeholder is shown; the placeholder drawn is always
     * account_bitmap, whatever id is passed.
     */
    private static void loadBitmap(RequestManager requestManager, String path, ImageView imageView, int defalutResource) {
        DrawableTypeRequest<String> request = requestManager.load(path);
        if (defalutResource != NO_ACCOUNT) {
            request.placeholder(R.drawable.account_bitmap).into(imageView);
        } else {
            request.into(imageView);
        }
    }

    private static void loadBitmap(RequestManager requestManager, File file, ImageView imageView, int defalutResource) {
        DrawableTypeRequest<File> request = requestManager.load(file);
        if (defalutResource != NO_ACCOUNT) {
            request.placeholder(R.drawable.account_bitmap).into(imageView);
        } else {
            request.into(imageView);
        }
    }

    public static void loadBitmap(Object object, Object src, ImageView imageView, int defalutResource) {
        RequestManager requestManager = null;
        // Activity is tested before Context because an Activity is also a Context, and the
        // Activity overload of Glide.with ties the request to that screen's lifecycle.
        if (object instanceof Activity) {
            requestManager = Glide.with((Activity) object);
        } else if (object instanceof Fragment) {
            requestManager = Glide.with((Fragment) object);
        } else if (object instanceof Context) {
            requestManager = Glide.with((Context) object);
        }
        // For any other object type, or null, no request is made and control falls through to the
        // fallback at the end.
        if (requestManager != null) {
            if (src instanceof String) {
                String url = (String) src;
                // An empty string or a null view skips loading.
                if (url != null && !url.isEmpty() && imageView != null) {
                    loadBitmap(requestManager, url, imageView, defalutResource);
                    return;
                }
            } else if (src instanceof File) {
                File file = (File) src;
                // Only a file that exists on disk is loaded.
                if (file != null && file.exists() && imageView != null) {
                    loadBitmap(requestManager, file, imageView, defalutResource);
                    return;
                }
            }
        }
        // Example: loadBitmap(activity, "", view) sets account_bitmap through the three-argument
        // overload, while the same call with NO_ACCOUNT leaves the view as it was.
        if (imageView != null && defalutResource != NO_ACCOUNT) {
            imageView.setImageResource(defalutResource);
        }
    }

    /**
     * Uses account_bitmap both to turn on the placeholder and as the fallback image.
     */
    public static void loadBitmap(Object object, Object src, ImageView imageView) {
        loadBitmap(object, src, imageView, R.drawable.account_bitmap);
    }

    /**
     * Crops the largest centred square from the source and keeps only the circle inscribed in it.
     */
    public static class CircularTransformation extends BitmapTransformation {
        public CircularTransformation(Context context) {
            super(context);
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            if (toTransform == null) return null;

            // Example: a 300 x 200 source gives diameter 200, originalX 50, originalY 0 and radius
            // 100, so the middle 200 x 200 is kept.
            int diameter = Math.min(toTransform.getWidth(), toTransform.getHeight());
            int originalX = (toTransform.getWidth() - diameter) / 2;
            int originalY = (toTransform.getHeight() - diameter) / 2;
            float radius = (float) diameter / 2;

            Bitmap croppedBitmap = Bitmap.createBitmap(toTransform, originalX, originalY, diameter, diameter);
            if (croppedBitmap == null) return null;

            Bitmap newBitmap = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), croppedBitmap.getConfig());
            if (newBitmap == null) return null;
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(croppedBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // Pixels outside the circle keep the initial, untouched contents of newBitmap.
            canvas.drawCircle(radius, radius, radius, paint);

            // The crop is recycled unless it is the input itself: Glide owns toTransform and puts it
            // back in its pool. Only newBitmap is returned.
            if (croppedBitmap != toTransform) croppedBitmap.recycle();

            return newBitmap;
        }

        @Override
        public String getId() {
            // Glide uses this string in its cache key; this class has no parameters, so every
            // instance shares one id.
            return getClass().getName() + "round";
        }
    }

    /**
     * Rounds the corners of the whole bitmap and keeps its size.
     */
    public static class RoundRectangleTransformation extends BitmapTransformation {

        private int mRound;

        public RoundRectangleTransformation(Context context) {
            this(context, 5);
        }

        public RoundRectangleTransformation(Context context, int round) {
            super(context);
            mRound = round;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // A radius of zero or less falls back to 5; for example, new
            // RoundRectangleTransformation(ctx, -2) draws corners of radius 5.
            int round = 5;
            if (mRound > 0) round = mRound;

            if (toTransform == null) return null;

            Bitmap newBitmap = Bitmap.createBitmap(toTransform.getWidth(), toTransform.getHeight(), toTransform.getConfig());
            if (newBitmap == null) return null;

            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            RectF rectF = new RectF(new Rect(0, 0, toTransform.getWidth(), toTransform.getHeight()));

            canvas.drawRoundRect(rectF, round, round, paint);

            // The input stays as it is: Glide owns it and puts it back in its pool.
            return newBitmap;
        }

        @Override
        public String getId() {
            // The radius is normalised the same way as in transform, so that an id of 0 or -2
            // matches the default 5 that is actually drawn.
            if (mRound <= 0) mRound = 5;
            // The radius is part of the id, so results with different corner radii are cached
            // separately.
            return getClass().getName() + mRound;
        }
    }

    /**
     * Crops the largest centred square and rounds its corners, which gives square output from any
     * source shape.
     */
    public static class RoundSquareTransformation extends BitmapTransformation {

        private int mRound;

        public RoundSquareTransformation(Context context) {
            this(context, 5);
        }

        public RoundSquareTransformation(Context context, int round) {
            super(context);
            mRound = round;
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            int round = 5;
            if (mRound > 0) round = mRound;

            if (toTransform == null) return null;

            // Example: a 200 x 320 source gives square 200, originalX 0 and originalY 60, so the
            // middle band of rows is kept.
            int square = Math.min(toTransform.getWidth(), toTransform.getHeight());
            int originalX = (toTransform.getWidth() - square) / 2;
            int originalY = (toTransform.getHeight() - square) / 2;

            Bitmap croppedBitmap = Bitmap.createBitmap(toTransform, originalX, originalY, square, square);
            if (croppedBitmap == null) return null;

            Bitmap newBitmap = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), croppedBitmap.getConfig());
            if (newBitmap == null) return null;
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(croppedBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            RectF rectF = new RectF(new Rect(0, 0, square, square));

            canvas.drawRoundRect(rectF, round, round, paint);

            if (croppedBitmap != toTransform) croppedBitmap.recycle(); // Glide owns the input

            return newBitmap;
        }

        @Override
        public String getId() {
            // Same normalisation as RoundRectangleTransformation, so the cache key matches the
            // radius drawn.
            if (mRound <= 0) mRound = 5;
            return getClass().getName() + mRound;
        }
    }
}
