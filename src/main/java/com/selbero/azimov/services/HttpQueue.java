/*
 * Process-wide priority queue for HTTP tasks. The static helpers all add to or clear the single
 * Instance, which WorkQueue builds with PRIORITY_COUNT levels.
 */
package com.selbero.azimov.services;

public final class HttpQueue extends WorkQueue {
    public static final int PRIORITY_NONE = -1;
    public static final int PRIORITY_LOAD = 0;
    public static final int PRIORITY_UPDATE = 1;
    public static final int PRIORITY_FULL_PHOTO = 3;
    public static final int PRIORITY_RESOURCE = 4;
    /**
     * Five levels, so valid priorities run from 0 to 4; PRIORITY_NONE lies outside that range.
     */
    public static final int PRIORITY_COUNT = 5;
    public static final HttpQueue Instance = new HttpQueue();

    // Create a task queue with several different priority levels.
    public HttpQueue() {
        super(PRIORITY_COUNT);
    }

    public static void addPriorityTask(final int priority, final Task task) {
        Instance.addTask(priority, task);
    }

    public static void addLoadTask(final Task task) {
        Instance.addTask(PRIORITY_LOAD, task);
    }

    public static void addUpdateTask(final Task task) {
        Instance.addTask(PRIORITY_UPDATE, task);
    }

    public static final void clearResourceQueue() {
        Instance.clearQueue();
    }
}
