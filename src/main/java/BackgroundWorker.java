/**
 * Runs a task off the calling thread: start launches a new thread that calls the task's execute
 * and then, on that same thread, passes the task to the listener's onComplete.
 */
public final class BackgroundWorker implements Runnable {

    private BackgroundTask task = null;
    private PetFeedCanvas listener = null;

    public BackgroundWorker(BackgroundTask task, PetFeedCanvas listener) {
        super();
        this.task = task;
        this.listener = listener;
    }

    public final void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        task.execute();
        listener.onComplete(task);
    }
}
