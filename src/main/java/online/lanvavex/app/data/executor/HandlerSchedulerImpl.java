/*
 * Runs a callback repeatedly on the Handler created with this object, which posts to the Looper of
 * the thread that built it, with a delay in milliseconds between runs. schedule cancels any
 * earlier task, then wraps the callback in a Runnable that logs, runs it and posts itself again,
 * so the first run comes one full delay after the call. restart pushes the next run a full delay
 * away, and stop cancels the pending run and drops the task.
 */
package online.lanvavex.app.data.executor;

import android.os.Handler;
import android.util.Log;

public class HandlerSchedulerImpl implements Scheduler {

    private Handler mHandler;
    private Runnable mTask;
    private long mDelay = 60000;

    public HandlerSchedulerImpl() {
        mHandler = new Handler();
    }

    @Override
    public void schedule(long delay, Callback callback) {
        // Cancels the previous task first, so only one repeating chain is ever pending.
        stop();
        mDelay = delay;
        mTask = () -> {
            Log.i("lanvavex", this.getClass().getSimpleName() + " execute scheduled task");
            callback.execute();
            scheduleRepeat();
        };
        scheduleRepeat();
        Log.i("lanvavex", this.getClass().getSimpleName() + " schedule task with period: " + delay);
    }

    private void scheduleRepeat() {
        mHandler.postDelayed(mTask, mDelay);
        Log.i("lanvavex", this.getClass().getSimpleName() + " schedule repeat in " + mDelay);
    }

    @Override
    public void restart() {
        if (mTask != null) {
            mHandler.removeCallbacks(mTask);
            mHandler.postDelayed(mTask, mDelay);
            Log.i("lanvavex", this.getClass().getSimpleName() + " restart task");
        }
    }

    @Override
    public void stop() {
        if (mTask != null) {
            mHandler.removeCallbacks(mTask);
            mTask = null;
            Log.i("lanvavex", this.getClass().getSimpleName() + " stop task");
        }
    }
}
