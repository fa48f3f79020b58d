package com.miraria.basetask.task;

public interface IBaseTask {
	/**
	 * Runs on a worker thread; the worker logs an exception it throws and goes on.
	 */
	void run();
}
