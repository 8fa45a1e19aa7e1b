package result;

import android.app.Activity;

import com.google.zxing.Result;

public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    public static ResultHandler create(Activity activity, Result rawResult) {
        return new ResultHandler(rawResult);
    }
}
