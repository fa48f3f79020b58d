/*
 * Starts the background worker threads of the task layer from one shared instance: eight
 * order-task threads, four random-task threads, one async-queue thread and one timer-check thread.
 * Each start method creates fresh threads, so calling it twice doubles that pool.
 */
package com.miraria.basetask.thread;

import com.miraria.basetask.biz.BaseAsynTaskQueueDealThread;
import com.miraria.basetask.biz.BaseOrderTaskHandleThread;
import com.miraria.basetask.biz.BaseRandTaskHandleThread;
import com.miraria.basetask.biz.BaseTimerTaskCheckThread;

import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadMgr
{
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final ThreadMgr m_instance =new ThreadMgr();

	public static ThreadMgr getInstance()
	{
		return m_instance;
	}

	/**
	 * Incremented before use, so the first order thread gets index 1; a second
	 * startOrderTaskHandleThread call continues at 9.
	 */
	private AtomicInteger m_iThreadIndex=new AtomicInteger();

	private ThreadMgr()
	{

	}

	public void startOrderTaskHandleThread()
	{
		BaseOrderTaskHandleThread oBaseOrderTaskHandleThread=null;
		for(int i=0;i<8;i++)
		{
			oBaseOrderTaskHandleThread=new BaseOrderTaskHandleThread(m_iThreadIndex.incrementAndGet());
			// Names reuse the loop index 0 to 7 on every call, unlike the counter index passed to
			// the constructor.
			oBaseOrderTaskHandleThread.setName(new StringBuilder("BaseOrderTaskHandleThread").append(i).toString());
			oBaseOrderTaskHandleThread.start();
		}
	}

	public void startRandTaskHandleThread()
	{
		BaseRandTaskHandleThread oBaseRandTaskHandleThread=null;
		for(int i=0;i<4;i++)
		{
			oBaseRandTaskHandleThread=new BaseRandTaskHandleThread();
			oBaseRandTaskHandleThread.setName(new StringBuilder("BaseRandTaskHandleThread").append(i).toString());
			oBaseRandTaskHandleThread.start();
		}
	}

	public void startAsynTaskDealThread()
	{
		BaseAsynTaskQueueDealThread oBaseAsynTaskQueueThread=new BaseAsynTaskQueueDealThread();
		oBaseAsynTaskQueueThread.start();
	}

	public void startTimerTaskCheckThread()
	{
		BaseTimerTaskCheckThread oBaseTimerTaskCheckThread=new BaseTimerTaskCheckThread();
		oBaseTimerTaskCheckThread.setName("BaseTimerTaskCheckThread");
		oBaseTimerTaskCheckThread.start();
	}

}
