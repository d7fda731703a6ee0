package com.lordatro.quotesmgr;

import java.util.HashSet;

/** Instance holds set of tasks to protect execution of the ones during object finalization. */
public class TaskStorage {

    /**
     * A strong reference here keeps a registered task from being finalized, and its native
     * reference released, until it is unregistered.
     */
    HashSet<Task> mTasks;

    /** This constructor constructs class instance. */
    public TaskStorage() {
        mTasks = new HashSet<Task>();
    }

    /** This method add new task into tasks set. Thread-safe method.
     * @param task added task
     */
    public synchronized void registerTask(Task task) {
        // Registering the same task twice keeps one entry, so a single unregister removes it.
        mTasks.add(task);
    }

    /** This method remove the task from tasks set. Thread-safe method.
     * @param task removed task
     */
    public synchronized void unregisterTask(Task task) {
        mTasks.remove(task);
    }
}
