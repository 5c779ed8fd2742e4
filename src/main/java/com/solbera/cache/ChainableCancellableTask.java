/*
 * Runs a fixed sequence of CancellableTasks one after another on the calling thread, and forwards
 * cancel to every task in that sequence.
 */
package com.solbera.cache;

public class ChainableCancellableTask implements CancellableTask {

	private CancellableTask[] tasks;
	
	public ChainableCancellableTask(CancellableTask... tasks) {
		this.tasks = tasks;
	}
	
	@Override
	public void run() {
		if (tasks != null) {
			for (CancellableTask task : tasks) {
				task.run();
			}
		}
	}

	@Override
	public void cancel(boolean mayInterruptIfRunning) {
		if (tasks != null) {
			for (CancellableTask task : tasks) {
				task.cancel(mayInterruptIfRunning);
			}
		}
	}
}
