/*
 * Spring bean wrapping one fixed pool of 50 threads shared by every caller, so extra tasks wait in
 * the pool's queue. The Runnable overload gives no result, while the Callable overload returns a
 * Future.
 */
package com.ixtavan.umgzh.dal.manager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.stereotype.Component;

@Component("gongzhonghaoASyncTaskManager")
public class GongzhonghaoAsyncTaskManager {
    private ExecutorService cachedThreadPool = Executors.newFixedThreadPool(50);

    public ExecutorService getCachedThreadPool() {
        return cachedThreadPool;
    }

    public void execute(Runnable task) {
        cachedThreadPool.execute(task);
    }

    public Future<Object> execute(Callable<Object> call) {
        return cachedThreadPool.submit(call);
    }
}
