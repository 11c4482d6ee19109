package com.velrora.ranzhiweb.utils;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

/**
 * Runs a piece of work off the main thread and hands its result to a handler on the main thread.
 */
public class CustomAsyncTask<T> extends AsyncTask<Void, Void, T> {

    /**
     * Called on the main thread with the work's result. The result is null when the work threw, so
     * a failure looks the same as a null result.
     */
    public interface OnPostExecuteHandler<T> {
        void onPostExecute(T result);
    }

    private Callable<T> work;
    private OnPostExecuteHandler<T> handler;

    public CustomAsyncTask(Callable<T> work, OnPostExecuteHandler<T> handler) {
        this.work = work;
        this.handler = handler;
    }

    @Override
    protected T doInBackground(Void... params) {
        try {
            return work.call();
        } catch (Exception e) {
            // A failed work gives no result.
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        // AsyncTask skips this once the task is cancelled, so the handler is not called after a
        // cancel.
        handler.onPostExecute(result);
    }
}
