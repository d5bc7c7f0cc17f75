/*
 * Wraps AsyncTask so subclasses get two hooks: onResult runs with the result after normal
 * completion, and onFinished runs after either completion or cancellation. From API 11 on,
 * startTask uses the thread-pool executor so tasks run in parallel instead of one after another.
 * It returns this task.
 */
package org.zalnevex.taxi.driver.network;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class ParallelTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    @TargetApi(11)
    public ParallelTask<Params, Progress, Result> startTask(
            Params... params) {
        ParallelTask<Params, Progress, Result> task = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task = (ParallelTask<Params, Progress, Result>) executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task = (ParallelTask<Params, Progress, Result>) execute(params);
        }
        return task;
    }

    protected void onResult(Result result) {

    }

    protected void onFinished() {

    }

    /**
     * Routes the no-argument cancel callback into the one-argument form so onFinished runs
     * whichever one the platform calls.
     */
    @Override
    protected void onCancelled() {
        onCancelled(null);
    }

    @Override
    protected void onCancelled(Result result) {
        onFinished();
    }

    @Override
    protected void onPostExecute(Result result) {
        onResult(result);
        onFinished();
    }

}
