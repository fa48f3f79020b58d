package com.miraria.basetask;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miraria.basetask.task.BaseTaskMgr;
import com.miraria.basetask.task.IBaseTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BaseTaskTest {
	@Test
	void orderedAsynchronousAndDelayedTasksRunAfterFailingTasks() throws InterruptedException {
		BaseTask.getInstance().init();
		CountDownLatch oOrdered = new CountDownLatch(2);
		CountDownLatch oAsyn = new CountDownLatch(1);
		CountDownLatch oDelayed = new CountDownLatch(1);

		IBaseTask oFailing = () -> { throw new IllegalStateException("task failed"); };

		BaseTaskMgr.getInstance().pushThreadTask(1, oOrdered::countDown);
		BaseTaskMgr.getInstance().pushThreadTask(1, oFailing);
		BaseTaskMgr.getInstance().pushThreadTask(1, oOrdered::countDown);
		// one failing task for each of the four random workers; the delayed task below runs on them
		for (int i = 0; i < 4; i++) {
			BaseTaskMgr.getInstance().pushTask(oFailing);
		}
		BaseTaskMgr.getInstance().pushAsynTask(oAsyn::countDown);
		assertTrue(oOrdered.await(2, TimeUnit.SECONDS));
		assertTrue(oAsyn.await(2, TimeUnit.SECONDS));

		// a delay counts from the timer thread's clock, which starts with its first tick
		while (BaseTaskMgr.getInstance().getTimerTaskNowTime() == 0) {
			Thread.sleep(10);
		}
		BaseTaskMgr.getInstance().pushTask(oDelayed::countDown, 600);
		assertFalse(oDelayed.await(300, TimeUnit.MILLISECONDS), "ran before its delay");
		assertTrue(oDelayed.await(2, TimeUnit.SECONDS));
	}
}
