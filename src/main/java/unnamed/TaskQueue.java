/*
 * Accepts a task only while running plus queued tasks are fewer than the pool's threads. For
 * example, with 2 threads, 1 running and 1 queued, offer refuses.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class TaskQueue<T> extends LinkedBlockingQueue<T> {
   private ThreadPoolExecutor executor;

   public void setExecutor(ThreadPoolExecutor executor) {
      this.executor = executor;
   }

   public boolean offer(T t) {
      return this.executor.getActiveCount() + super.size() < this.executor.getPoolSize() && super.offer(t);
   }
}
