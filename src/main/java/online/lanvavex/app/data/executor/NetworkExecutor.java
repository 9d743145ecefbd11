package online.lanvavex.app.data.executor;

/**
 * Runs network work off the main thread and posts results back to it.
 */
public interface NetworkExecutor {

    void execute(Runnable runnable);

    void postOnUi(Runnable runnable);
}
