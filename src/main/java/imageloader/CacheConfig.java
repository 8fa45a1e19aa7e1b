package imageloader;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory cache settings: a name (one cache per name and activity) and a size given as a share of
 * the app's memory class.
 */
public class CacheConfig {
    final String name;
    private final int memoryClassBytes;
    int memoryCacheSize;

    public CacheConfig(Context context, String name) {
        this.name = name;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = manager != null ? manager.getMemoryClass() : 16;
        memoryClassBytes = Math.max(16, memoryClass) * 1024 * 1024;
        setMemoryCachePercent(0.1f);
    }

    /**
     * @param percent share of the memory class, between 0.01 and 0.8
     */
    public void setMemoryCachePercent(float percent) {
        if (percent < 0.01f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemoryCachePercent - percent must be between 0.01 and 0.8 (inclusive)");
        }
        memoryCacheSize = Math.round(percent * memoryClassBytes);
    }
}
