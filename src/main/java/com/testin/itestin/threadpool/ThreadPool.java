/*
 * Shared cached pool whose threads are daemons named itestin-pool, so pooled tasks do not keep the
 * JVM running once other threads end.
 */
package com.testin.itestin.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "itestin-pool");
		t.setDaemon(true);
		return t;
	});

	public static void execute(Runnable task) {
		pool.execute(task);
	}
}
