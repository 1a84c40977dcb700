package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's AsyncTasks in parallel on one shared pool. The pool grows as needed, so a
 * DelayedTask waiting out its delay never holds up other work.
 */
public class TaskExecutor {

    /**
     * The pool grows without limit and reuses threads that are idle.
     */
    public static final ExecutorService pool = Executors.newCachedThreadPool();

    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task) {
        // A Void[] so the tasks' doInBackground(Void...) bridge accepts it (a raw call would pass Object[]).
        task.executeOnExecutor(pool, new Void[0]);
    }
}
