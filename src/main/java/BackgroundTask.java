/**
 * A unit of work that a BackgroundWorker runs off the UI thread.
 */
public interface BackgroundTask {
    public void execute();
}
