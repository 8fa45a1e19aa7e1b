package imageloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import app.crypto.BitmapUtils;

/**
 * Loads images at a given size. Kinds for {@link #loadImage}: 0 = file path (sampled decode),
 * 1 = MediaStore image id, 2 = MediaStore video id (system thumbnails).
 */
public class ThumbnailLoader extends ImageLoader {
    private final int size;

    public ThumbnailLoader(Context context, int size) {
        super(context);
        this.size = size;
    }

    @Override
    protected Bitmap decode(int type, Object data) {
        try {
            switch (type) {
                case 1:
                    return mediaThumbnail(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Number) data).longValue(), false);
                case 2:
                    return mediaThumbnail(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ((Number) data).longValue(), true);
                default:
                    return BitmapUtils.decodeBitmapFromFile(data.toString(), size, size, null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private Bitmap mediaThumbnail(Uri collection, long id, boolean video) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        if (Build.VERSION.SDK_INT >= 29) {
            return resolver.loadThumbnail(ContentUris.withAppendedId(collection, id), new Size(size, size), null);
        }
        if (video) {
            return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        return MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }
}
