package com.miraria.basetask.task;

public interface IBaseTask {
	/**
	 * Runs on a worker thread; only the async worker catches its exceptions.
	 */
	void run();
}
