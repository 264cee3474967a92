/*
 * Runs AsyncTask2 jobs on a CountingThreadPoolExecutor fed by a TaskQueue. Each task is remembered
 * until it finishes, so cancelAll can stop those still pending or running. The queue refuses work
 * while running plus queued tasks fill the current threads, so the pool adds threads up to its
 * maximum first. Past the maximum, the rejection handler puts the task on the queue directly.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
   /**
    * Example: 8 cores give a maximum of 7 threads; a single core still gives 1.
    */
   private static final int POOL_SIZE = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
   private final ThreadPoolExecutor executor;
   private final Set<AsyncTask2<?, ?, ?>> tasks;

   public TaskExecutor() {
      // Defaults: 1 core thread, POOL_SIZE maximum, and extra threads dropped after 10 idle
      // seconds.
      this(1, POOL_SIZE, 10);
   }

   public TaskExecutor(int corePoolSize, int maximumPoolSize, int keepAliveTime) {
      this.tasks = new HashSet<>();
      TaskQueue<Runnable> taskQueue = new TaskQueue<>();
      this.executor = new CountingThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, taskQueue, new TaskThreadFactory(this));
      // When the pool refuses a task, block until the queue accepts it
      this.executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
         @Override
         public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            try {
               executor.getQueue().put(runnable);
            } catch (Throwable e) {
               throw new RejectedExecutionException(e);
            }
         }
      });
      // Must run before any submission, because TaskQueue.offer reads this executor.
      taskQueue.setExecutor(this.executor);
   }

   public <Params, Progress, Result> void execute(AsyncTask2<Params, Progress, Result> task) {
      this.execute(task, null);
   }

   public <Params, Progress, Result> void execute(AsyncTask2<Params, Progress, Result> task, Params... executeParams) {
      // When the task finishes, the listener drops it from tasks and then unregisters itself.
      task.setOnFinishListener(new AsyncTask2.OnFinishListener() {
         @Override
         public void onFinish() {
            TaskExecutor.this.tasks.remove(task);
            task.removeOnFinishListener(this);
         }
      });
      this.tasks.add(task);
      task.executeOnExecutor(this.executor, executeParams);
   }

   /**
    * Cancels every tracked task and then forgets them all.
    */
   public void cancelAll(boolean mayInterruptIfRunning) {
      for (AsyncTask2<?, ?, ?> task : this.tasks) {
         task.cancel(mayInterruptIfRunning);
      }
      this.tasks.clear();
   }

   class TaskThreadFactory implements ThreadFactory {
      private final AtomicInteger threadCount = new AtomicInteger(1);
      final TaskExecutor taskExecutor;

      TaskThreadFactory(TaskExecutor taskExecutor) {
         this.taskExecutor = taskExecutor;
      }

      @Override
      public Thread newThread(Runnable runnable) {
         // Threads are numbered from 1 per factory and run at maximum priority.
         Thread thread = new Thread(runnable, "LoadBitmapAsyncTask #" + threadCount.getAndIncrement());
         thread.setPriority(Thread.MAX_PRIORITY);
         return thread;
      }
   }
}
