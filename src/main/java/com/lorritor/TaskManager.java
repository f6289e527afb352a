/*
 * Process-wide list of running AsyncTasks: addTask records each one, and cancelAll interrupts and
 * forgets all of them. Both methods are synchronized on the singleton, so tasks can be added from
 * any thread while a page is torn down.
 */
package com.lorritor;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 进行中的请求，页面销毁时一起取消
 */
public class TaskManager {
    private static final TaskManager instance = new TaskManager();
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    public static TaskManager getInstance() {
        return instance;
    }

    public synchronized void addTask(AsyncTask<?, ?, ?> task) {
        tasks.add(task);
    }

    public synchronized void cancelAll() {
        for (AsyncTask<?, ?, ?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
