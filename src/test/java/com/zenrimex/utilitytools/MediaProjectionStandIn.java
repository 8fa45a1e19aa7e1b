package com.zenrimex.utilitytools;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's screen capture for tests (Robolectric has none): the user's consent gives a projection whose system
 * side answers every call with its default, so the app's virtual display is made by Robolectric's display manager.
 */
@Implements(MediaProjectionManager.class)
public class MediaProjectionStandIn {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        IMediaProjection system = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        MediaProjection projection = new MediaProjection(RuntimeEnvironment.getApplication(), system);
        // Robolectric holds every app to API 34's rule that a callback comes before the capture; the app targets 33,
        // where the system doesn't ask for one
        projection.registerCallback(new MediaProjection.Callback() { }, new Handler(Looper.getMainLooper()));
        return projection;
    }
}
