/*
 * Runs submitted Runnable tasks on a fixed pool of minimum-priority threads that the constructor
 * starts. addTask and clearQueue change one shared FIFO list while holding its monitor, then
 * notify a waiting worker. Each worker waits on that monitor until the list has a task, takes the
 * head, records it as running, runs it outside the lock, and then removes it from the running
 * list.
 */
package com.selbero.azimov.services;

import java.util.LinkedList;

public class WorkQueue {
	
	private final int mNumWorkers;
	private final PoolWorker[] mWorkers;
	private final LinkedList<Runnable> mQueue;
	private final LinkedList<Runnable> mRunningQueue;
	
    public WorkQueue(int numWorkers) {
			mNumWorkers = numWorkers;
			mWorkers = new PoolWorker[mNumWorkers];
			mQueue = new LinkedList<Runnable>();
			mRunningQueue = new LinkedList<Runnable>();
			for(int i=0; i < mNumWorkers; i++) {
			mWorkers[i] = new PoolWorker();
			mWorkers[i].start();
			}
    }

    /**
     * The priority argument is not read: every task goes to the tail, so tasks run in the order
     * they were added.
     */
    public void addTask(int priority, Runnable r) {
    synchronized(mQueue) {
    //Add to Low end
    mQueue.addLast(r);
    mQueue.notify();
    }
}

/**
 * Only pending tasks are dropped; tasks a worker has already taken keep running.
 */
public void clearQueue() {
	synchronized (mQueue) {
		mQueue.clear();
		mQueue.notify();
	}
}

    private class PoolWorker extends Thread {
		
    	public PoolWorker() {
    		setPriority(MIN_PRIORITY);
    	}
    	
		public void run() {
				while(true) {
						Runnable r;
						synchronized(mQueue) {
								while(mQueue.isEmpty()) {
										try {
												mQueue.wait();
									} catch (InterruptedException ignored) {
								}
							}
								r = mQueue.removeFirst();
								mRunningQueue.add(r);
						}
						try {
							// A RuntimeException from a task is swallowed so the worker thread
							// keeps looping instead of dying.
							r.run();
						} catch (RuntimeException ignored) {}
						
						//Remove from running queue.
						synchronized (mQueue) {
							mRunningQueue.remove(r);
						}
				}
		}
}
}
