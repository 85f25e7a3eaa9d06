/*
 * Processes a list of items on up to maxThreads worker threads. Each worker takes the next item
 * from the shared list under the runner's lock and passes it to an ItemProcessor with a zero-based
 * index and the original count. Callers set a processor and items, then call execute, which
 * returns once the threads are started. A CanceledException from any item, or a call to cancel(),
 * sets a shared flag that each worker checks before taking its next item. The last worker to
 * finish calls the processor's onFinished, clears the items and notifies the CompletionListener
 * outside the lock.
 */
package com.quanovo.btchub.sync.files;

import com.quanovo.btchub.common.utils.CanceledException;

import java.util.LinkedList;
import java.util.List;

public class ParallelRunner<E> {
    private ItemProcessor<E> processor;
    private CompletionListener listener;
    private List<E> items;
    /**
     * Reset to -1 on each execute and incremented under the lock before use, so the first item
     * processed gets index 0.
     */
    private volatile int nextIndex;
    private boolean mCancelled;

    /**
     * Live worker threads, and isRunning is true while this is non-empty. The last worker stays
     * listed until after onFinished, so a new execute is refused until then.
     */
    private final List<Thread> threads = new LinkedList<Thread>();
    private final int maxThreads;

    public ParallelRunner(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public synchronized void setProcessor(ItemProcessor<E> processor) {
        this.processor = processor;
    }

    public synchronized void setItems(List<E> items) {
        this.items = items;
    }

    public synchronized void setListener(CompletionListener listener) {
        this.listener = listener;
    }
        
    public void execute() {
        final ItemProcessor localProcessor;
        final List<E> localItems;
        
        synchronized (this) {
            if (isRunning()) {
                throw new IllegalStateException("Already running");
            }
            
			if (processor == null) {
                throw new IllegalArgumentException("parallelRunnable not set");
            }
			localProcessor = processor;
			
			if (items == null) {
                throw new IllegalArgumentException("list not set");
            }
			localItems = items;
			
			nextIndex = -1;
			mCancelled = false;
		}
        
		// The count is taken before workers start because each worker removes items from this same
		// list, the one passed to setItems, so the caller's list empties as work proceeds.
		final int count = localItems.size();

        final String prefix = getClass().getSimpleName() + ":" + localProcessor.getClass().getSimpleName() + ":";

        // Holding the lock across the whole loop keeps every started worker blocked at its first
        // synchronized call until all threads are in the list, so the threads.size() == 1 test
        // below never sees a partial list.
        synchronized (this) {
        // One thread is started even for an empty list or a maxThreads of 0, so onFinished and the
        // listener still run. For example, maxThreads 4 with 2 items starts 2 threads, and with 0
        // items it starts 1.
        for (int i = 0; (i < maxThreads && i < count) || (i == 0); i++) {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    boolean cancelled = false;
                    boolean isLastOne;
			        Object o;
			        int itemIndex;

                    while (!isCancelled() && !Thread.currentThread().isInterrupted()) {
                        synchronized (ParallelRunner.this) {
                           	if (localItems.isEmpty())
				            	break;
				        
                       	 	o = localItems.remove(0);
		                    ++nextIndex;
		                    itemIndex = nextIndex;
                        }
			            
            	        try {
            	            localProcessor.processItem(o, itemIndex, count);
            	        } catch (CanceledException e) {
            	            synchronized (ParallelRunner.this) {
            	                ParallelRunner.this.mCancelled = true;
                            }
                            break;
            	        }
                    }

                    CompletionListener completionListener;
                    synchronized (ParallelRunner.this) {
                        // Only the thread that finds itself alone in the list becomes the
                        // finisher. The others remove themselves, so the count shrinks toward one.
                        isLastOne = (threads.size() == 1);
                        if (!isLastOne)
                            threads.remove(Thread.currentThread());

                        cancelled = ParallelRunner.this.mCancelled;
                    }

                    // the last thread to finish cleans up and reports completion
                    if (isLastOne) {
                        // Called without the lock while this thread is still in threads, so
                        // isRunning stays true until onFinished returns.
                        localProcessor.onFinished(count, cancelled);

                        synchronized (ParallelRunner.this) {
                            items = null;
                            completionListener = listener;
                            threads.remove(Thread.currentThread());
                        }

                        if (completionListener != null) {
                            completionListener.onComplete(cancelled);
                        }
                    }
                }
            });

            synchronized (this) {
                threads.add(t);
            }
            t.setName(prefix + i);

            t.start();
        }
        }
    
    }
        
    /**
     * Workers stop before their next item, and an item already inside processItem is not
     * interrupted. Clearing items does not reach running workers, which hold their own reference
     * to the list.
     */
    public synchronized void cancel() {
        mCancelled = true;
        this.items = null;
    }

    public synchronized boolean isRunning() {
        return !threads.isEmpty();
    }
    
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    public synchronized boolean isReady() {
        return (processor != null && items != null && !isRunning());
    }

    public interface ItemProcessor<E> {
        public void processItem(E item, int itemNumber, int totalItems) throws CanceledException;
        public void onFinished(int totalItems, boolean cancelled);
    }

    public static interface CompletionListener {
        void onComplete(boolean cancelled);
    }
}
