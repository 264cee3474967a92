package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * A task run once on a given executor. doInBackground runs on the executor's thread; its result
 * goes to onPostExecute on the main looper. onPostExecute then tells the finish listeners, so
 * overrides must call super. A cancelled task skips onPostExecute, but its finish listeners are
 * still told on the main looper.
 */
public abstract class AsyncTask2<Params, Progress, Result> {

    public interface OnFinishListener {
        void onFinish();
    }

    // Copy-on-write, as a listener may remove itself from inside onFinish.
    private final List<OnFinishListener> finishListeners = new CopyOnWriteArrayList<>();
    private volatile FutureTask<Result> future;

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
        notifyFinish();
    }

    public void setOnFinishListener(OnFinishListener listener) {
        if (listener != null && !finishListeners.contains(listener)) {
            finishListeners.add(listener);
        }
    }

    public void removeOnFinishListener(OnFinishListener listener) {
        finishListeners.remove(listener);
    }

    /**
     * Runs doInBackground(params) on executor; params may be null. A task runs only once.
     */
    public AsyncTask2<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        synchronized (this) {
            if (future != null) {
                throw new IllegalStateException("Cannot execute task: the task has already been executed");
            }
            future = new FutureTask<Result>(new Callable<Result>() {
                @Override
                public Result call() {
                    return doInBackground(params);
                }
            }) {
                @Override
                protected void done() {
                    if (isCancelled()) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                notifyFinish();
                            }
                        });
                        return;
                    }
                    final Result result;
                    try {
                        result = get();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    } catch (ExecutionException e) {
                        // As with android.os.AsyncTask, a failing doInBackground fails the
                        // worker thread.
                        throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                    }
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                }
            };
        }
        executor.execute(future);
        return this;
    }

    /**
     * Stops the task if it has not finished; mayInterruptIfRunning interrupts a running
     * doInBackground. Returns false when the task was not started or has already completed.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        FutureTask<Result> task = future;
        return task != null && task.cancel(mayInterruptIfRunning);
    }

    private void notifyFinish() {
        for (OnFinishListener listener : finishListeners) {
            listener.onFinish();
        }
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
