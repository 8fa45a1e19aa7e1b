package app.crypto;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.LruCache;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers. All members are static; {@link #instance} and {@link #INSTANCE} exist for callers
 * that reach them through an instance.
 */
public final class BitmapUtils {
    public static final BitmapUtils instance = new BitmapUtils();
    public static final BitmapUtils INSTANCE = instance;

    private BitmapUtils() {
    }

    /**
     * Largest power of two that keeps both sides of the decoded image at least as large as the
     * requested size. Options must hold the bounds from an inJustDecodeBounds pass.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the file sampled down towards the requested size. With a cache, a bitmap already
     * stored under the path is returned, and a new one is stored there.
     */
    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight, LruCache<String, Bitmap> cache) {
        if (cache != null) {
            Bitmap cached = cache.get(path);
            if (cached != null) return cached;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (cache != null && bitmap != null) cache.put(path, bitmap);
        return bitmap;
    }

    /**
     * Decodes a content or file uri sampled down towards the requested size; null when the uri
     * cannot be read or decoded.
     */
    public static Bitmap decodeSampledUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Draws the drawable into a new width x height ARGB bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scales the bitmap down to fit inside maxWidth x maxHeight, keeping its aspect ratio. A bitmap
     * that already fits is returned as is.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        int width = src.getWidth();
        int height = src.getHeight();
        if (width <= maxWidth && height <= maxHeight) return src;
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    /**
     * The drawable resource (bitmap or vector) rendered at its intrinsic size; null if it is
     * missing.
     */
    public static Bitmap getBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) return null;
        return drawableToBitmap(drawable, Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()));
    }

    /**
     * The drawable resource (bitmap or vector) rendered at width x height; null if it is missing.
     */
    public static Bitmap loadBitmap(Resources resources, int resId, int width, int height) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, resId, null);
        if (drawable == null) return null;
        return drawableToBitmap(drawable, Math.max(1, width), Math.max(1, height));
    }

    /**
     * Writes the bitmap as PNG; false if the file cannot be written.
     */
    public static boolean saveAsPng(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
