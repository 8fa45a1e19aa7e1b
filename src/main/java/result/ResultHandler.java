package result;

import com.google.zxing.Result;

/**
 * Wraps a decoded result; its contents are the text read from the code.
 */
public class ResultHandler {

    private final Result rawResult;

    public ResultHandler(Result rawResult) {
        this.rawResult = rawResult;
    }

    public CharSequence getContents() {
        return rawResult.getText();
    }
}
