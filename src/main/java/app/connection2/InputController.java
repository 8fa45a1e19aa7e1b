package app.connection2;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Lifecycle contract for an input source. Callback declares no methods and Listener's one has a
 * default, so any implementation fits.
 */
public interface InputController {

    void attachSensors(Activity activity, Callback callback);

    void attachView(Activity activity, ViewGroup container);

    void attachListener(Activity activity, Listener listener);

    void start(Context context);

    void stop(Context context);

    interface Factory {
        InputController createController(Context context);
    }

    interface Callback {
    }

    interface Listener {
        default void onConnected() {
        }
    }
}
