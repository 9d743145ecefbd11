// Stand-in for RxActivityResult (rx_activity_result2), not the real library.
package rx_activity_result2;

import android.content.Intent;

public class Result<T> {
    private final T targetUI;
    private final int resultCode;
    private final Intent data;

    public Result(T targetUI, int resultCode, Intent data) {
        this.targetUI = targetUI;
        this.resultCode = resultCode;
        this.data = data;
    }

    /** The activity or fragment that is current when the result arrives (it may have been recreated). */
    public T targetUI() {
        return targetUI;
    }

    public int resultCode() {
        return resultCode;
    }

    public Intent data() {
        return data;
    }
}
