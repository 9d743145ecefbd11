/*
 * Runs work on a cached thread pool, which reuses idle threads and adds new ones as needed.
 * Results are posted to the main thread through a Handler on the main looper.
 */
package online.lanvavex.app.data.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkExecutorImpl implements NetworkExecutor {

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    @Override
    public void postOnUi(Runnable runnable) {
        // The runnable is queued behind anything already waiting on the main thread, even when
        // called from it.
        mUiHandler.post(runnable);
    }
}
