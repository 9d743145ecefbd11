/*
 * schedule takes a delay and a callback; restart and stop control the repeating runs.
 */
package online.lanvavex.app.data.executor;

/**
 * Runs a callback periodically.
 */
public interface Scheduler {

    void schedule(long delay, Callback callback);

    void restart();

    void stop();

    interface Callback {
        void execute();
    }
}
