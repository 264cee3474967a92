/*
 * Thread pool that counts its running tasks itself. The count rises when a worker starts a task
 * and falls when it finishes. getActiveCount reports this count, and TaskQueue reads it when
 * deciding whether to queue more work.
 */
package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CountingThreadPoolExecutor extends ThreadPoolExecutor {
   private final AtomicInteger activeTasks = new AtomicInteger();

   public CountingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue, ThreadFactory threadFactory) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
   }

   protected void afterExecute(Runnable r, Throwable t) {
      // ThreadPoolExecutor calls afterExecute even when the task threw, so the count still drops.
      this.activeTasks.decrementAndGet();
   }

   protected void beforeExecute(Thread t, Runnable r) {
      this.activeTasks.incrementAndGet();
   }

   public int getActiveCount() {
      return this.activeTasks.get();
   }
}
