package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images off the main thread into ImageViews, with an optional memory cache and fade-in.
 * Subclasses do the decoding. Views and pending loads are handled on the main thread only.
 */
public abstract class ImageLoader {
    private static final int FADE_IN_MILLIS = 200;
    /**
     * The pending load of each view; at most one per view.
     */
    private static final Map<ImageView, Task> tasks = new WeakHashMap<>();

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor executor;
    private final Object pauseLock = new Object();
    private boolean paused;
    private boolean fadeInEnabled = true;
    private int placeholderRes;
    private LruCache<String, SelectableDrawable> memoryCache;

    protected ImageLoader(Context context) {
        this.context = context;
        executor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Decodes one image on a worker thread; null if it cannot be loaded.
     */
    protected abstract Bitmap decode(int type, Object data);

    /**
     * Attaches the memory cache named by the config. It lives in a retained fragment of the given
     * manager, so a recreated activity finds the same cache.
     */
    public void addImageCache(FragmentManager fragmentManager, CacheConfig config) {
        String tag = "ImageLoader:" + config.name;
        CacheHolder holder = (CacheHolder) fragmentManager.findFragmentByTag(tag);
        if (holder == null) {
            holder = new CacheHolder();
            fragmentManager.beginTransaction().add(holder, tag).commitAllowingStateLoss();
        }
        if (holder.cache == null) {
            holder.cache = new LruCache<String, SelectableDrawable>(Math.max(1, config.memoryCacheSize)) {
                @Override
                protected int sizeOf(String key, SelectableDrawable value) {
                    Bitmap bitmap = value.getBitmap();
                    return bitmap == null ? 1 : Math.max(1, bitmap.getAllocationByteCount());
                }
            };
        }
        memoryCache = holder.cache;
    }

    /**
     * Shown while an image loads, and when there is nothing to load.
     */
    public void setPlaceholder(int resId) {
        placeholderRes = resId;
    }

    public void setFadeInEnabled(boolean enabled) {
        fadeInEnabled = enabled;
    }

    /**
     * While paused, loads wait before decoding; they go on once unpaused.
     */
    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            if (!paused) pauseLock.notifyAll();
        }
    }

    /**
     * Cancels every pending load of this loader; the views keep what they show.
     */
    public void stopWork() {
        Iterator<Task> it = tasks.values().iterator();
        while (it.hasNext()) {
            Task task = it.next();
            if (task.loader == this) {
                task.cancel();
                it.remove();
            }
        }
    }

    /**
     * Drops the cached images that no view shows at the moment.
     */
    public void flushCache() {
        LruCache<String, SelectableDrawable> cache = memoryCache;
        if (cache == null) return;
        for (Map.Entry<String, SelectableDrawable> entry : cache.snapshot().entrySet()) {
            if (!entry.getValue().isSelected()) cache.remove(entry.getKey());
        }
    }

    /**
     * Stops using the memory cache; it stays with its retained fragment until the activity ends.
     */
    public void closeCache() {
        memoryCache = null;
    }

    /**
     * Shows the image of the given kind and data in the view: at once from the memory cache,
     * otherwise the placeholder first and the image when it is loaded.
     */
    public void loadImage(int type, Object data, ImageView view) {
        if (view == null) return;
        String key = type + ":" + data;
        LruCache<String, SelectableDrawable> cache = memoryCache;
        SelectableDrawable cached = cache != null ? cache.get(key) : null;
        if (cached != null) {
            cancelLoad(view);
            view.setImageDrawable(cached);
            return;
        }
        Task pending = tasks.get(view);
        if (pending != null && pending.loader == this && pending.key.equals(key)) return;
        cancelLoad(view);
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        } else {
            view.setImageDrawable(null);
        }
        if (data == null) return;
        Task task = new Task(this, key, type, data, view);
        tasks.put(view, task);
        task.future = executor.submit(task);
    }

    /**
     * Cancels the pending load of the view, if any.
     */
    public static void cancelLoad(ImageView view) {
        Task task = tasks.remove(view);
        if (task != null) task.cancel();
    }

    private void show(ImageView view, SelectableDrawable drawable) {
        if (fadeInEnabled) {
            TransitionDrawable transition = new TransitionDrawable(
                    new Drawable[]{new ColorDrawable(Color.TRANSPARENT), drawable});
            view.setImageDrawable(transition);
            transition.startTransition(FADE_IN_MILLIS);
        } else {
            view.setImageDrawable(drawable);
        }
    }

    private static final class Task implements Runnable {
        final ImageLoader loader;
        final String key;
        final int type;
        final Object data;
        final WeakReference<ImageView> viewRef;
        volatile boolean cancelled;
        Future<?> future;

        Task(ImageLoader loader, String key, int type, Object data, ImageView view) {
            this.loader = loader;
            this.key = key;
            this.type = type;
            this.data = data;
            this.viewRef = new WeakReference<>(view);
        }

        void cancel() {
            cancelled = true;
            if (future != null) future.cancel(true);
        }

        @Override
        public void run() {
            synchronized (loader.pauseLock) {
                while (loader.paused && !cancelled) {
                    try {
                        loader.pauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (cancelled || viewRef.get() == null) return;
            Bitmap bitmap = loader.decode(type, data);
            if (cancelled) return;
            SelectableDrawable drawable = bitmap != null ? new SelectableDrawable(loader.context.getResources(), bitmap) : null;
            LruCache<String, SelectableDrawable> cache = loader.memoryCache;
            if (cache != null && drawable != null) cache.put(key, drawable);
            loader.mainHandler.post(() -> {
                ImageView view = viewRef.get();
                if (view == null || cancelled || tasks.get(view) != this) return;
                tasks.remove(view);
                if (drawable != null) loader.show(view, drawable);
            });
        }
    }

    /**
     * Headless retained fragment that keeps a memory cache across activity recreation.
     */
    public static class CacheHolder extends Fragment {
        LruCache<String, SelectableDrawable> cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
