package com.selbero.azimov.services;

/**
 * One unit of work, run by a pool thread of a {@link WorkQueue} such as {@link HttpQueue}.
 */
public abstract class Task implements Runnable {

    /**
     * A short text naming this task, used in log messages.
     */
    public abstract String description();
}
