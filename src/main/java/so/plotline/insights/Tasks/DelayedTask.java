package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Runs a task on the main thread once its delay (in seconds) has passed. cancel(true) before then
 * means it never runs.
 */
public class DelayedTask extends AsyncTask<Void, Void, Void> {

    public Runnable task;
    public int delay;

    public DelayedTask(Runnable task, int delay) {
        this.task = task;
        this.delay = delay;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // The delay is in seconds. The 1000L keeps the product a long.
            Thread.sleep(delay * 1000L);
        } catch (InterruptedException e) {
            // Cancelled while waiting; onPostExecute is then skipped
        }
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        try {
            // Runs on the main thread. A failing task is logged instead of crashing the app.
            task.run();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
