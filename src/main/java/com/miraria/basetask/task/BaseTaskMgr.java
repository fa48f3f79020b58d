/*
 * Holds the queues that worker threads block on: one FIFO per thread index for ordered work, one
 * shared FIFO for general work and due timed tasks, and an asynchronous FIFO paired with a
 * semaphore. Timed tasks wait in lists keyed by a due time rounded up to a multiple of the check
 * period; the timer thread refreshes a clock rounded down to that period and calls checkTimerTask,
 * which moves due lists onto the shared FIFO. An index needs initThreadTask first, or pushes to it
 * are dropped and pops return null.
 */
package com.miraria.basetask.task;

import com.miraria.common.BaseCommonConstant;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**任务管理，缓存并提供接口进行执行*/
public class BaseTaskMgr {
	private static class BaseTaskMgrHolder {  
        private static BaseTaskMgr m_instance = new BaseTaskMgr();     
    } 
	
	public static BaseTaskMgr getInstance() {  
		return BaseTaskMgrHolder.m_instance;  
	} 
	
	private TIntObjectHashMap<LinkedBlockingQueue<IBaseTask>> m_hmThreadIndex2TaskList = new TIntObjectHashMap<LinkedBlockingQueue<IBaseTask>>();
	private LinkedBlockingQueue<IBaseTask> m_lstTask = new LinkedBlockingQueue<IBaseTask>();
	private TLongObjectHashMap<LinkedList<IBaseTask>> m_hmTimerTask = new TLongObjectHashMap<LinkedList<IBaseTask>>();
	private ReentrantLock m_lockTimerTask = new ReentrantLock();
	
	
	private int m_iTimerTaskCheckPeroid=BaseCommonConstant.m_iTimerCheckTime;
	/**
	 * Zero until the first refreshTimerTaskNowTime; after that always a multiple of the check
	 * period.
	 */
	private long m_lRefreshTimestamp;

	private ReentrantReadWriteLock m_rwlRefreshTimestamp = new ReentrantReadWriteLock();
	
	private LinkedBlockingQueue<IBaseTask> m_lstAsynTask = new LinkedBlockingQueue<IBaseTask>();
	private Semaphore m_semAsynNotify = new Semaphore(0);
	
	private BaseTaskMgr() {
		
	}
	
	/**初始化队列*/
	public void initThreadTask(int _iThreadIndex) {
		LinkedBlockingQueue<IBaseTask> lstTask = new LinkedBlockingQueue<IBaseTask>();
		m_hmThreadIndex2TaskList.put(_iThreadIndex, lstTask);		
	}
	
	/**加入序列任务*/
	public void pushThreadTask(int _iThreadIndex,IBaseTask _oTask) {
		try {
			// For an unknown index the task is dropped without a log line; put does not block, as
			// the queue is created unbounded.
			LinkedBlockingQueue<IBaseTask> lstTask = m_hmThreadIndex2TaskList.get(_iThreadIndex);
			if(lstTask != null) {
				lstTask.put(_oTask);
			}
		} catch (Exception e) {
			System.out.println("[BaseTaskMgr.pushThreadTask]Error:"+e.getMessage());
		}
	}
	
	/**获取序列任务*/
	public IBaseTask popThreadTask(int _iThreadIndex)
			throws InterruptedException {
		IBaseTask oTask = null;
		LinkedBlockingQueue<IBaseTask> lstTask = m_hmThreadIndex2TaskList.get(_iThreadIndex);
		if(lstTask != null) {
			oTask = lstTask.take();
		}
		return oTask;
	}
	
	/**加入任务*/
	public void pushTask(IBaseTask _oTask) {
		try {
			m_lstTask.put(_oTask);
		} catch (Exception e) {
			System.out.println("[BaseTaskMgr.pushTask]Error:"+e.getMessage());
		}
	}
	
	/**加入定时任务*/
	public void pushTask(IBaseTask _oBaseTask,int _iDelayTime) {
		// The due time counts from the last refreshed tick, not the current clock, and is rounded
		// up to the next tick: with a period of 100, tick 1200 and delay 250, 1450 leaves 50 and
		// becomes 1500; a delay of 300 gives 1500 unchanged.
		long lRefreshTimestamp = getTimerTaskNowTime();
		long lRealDealTime = lRefreshTimestamp + _iDelayTime;
		
		int iTimeDelta = (int)(lRealDealTime%m_iTimerTaskCheckPeroid);
		if(iTimeDelta != 0) {
			lRealDealTime = lRealDealTime - iTimeDelta + m_iTimerTaskCheckPeroid;
		}
		
		try {
			m_lockTimerTask.lock();
			LinkedList<IBaseTask> lstTimerTask = m_hmTimerTask.get(lRealDealTime);
			if(lstTimerTask == null) {
				lstTimerTask = new LinkedList<IBaseTask>();
				m_hmTimerTask.put(lRealDealTime, lstTimerTask);
			}
			lstTimerTask.addLast(_oBaseTask);
		}finally {
			m_lockTimerTask.unlock();
		}
	}
	
	/**获取任务*/
	public IBaseTask popTask()
			throws InterruptedException {
		return m_lstTask.take();
	}
	
	public void pushAsynTask(IBaseTask _oTask) {
		try {
			m_lstAsynTask.put(_oTask);
		} catch (Exception e) {
			System.out.println("[BaseTaskMgr.pushAsynTask]Error:"+e.getMessage());
		}
		// Released after the put, so a popAsynTask that acquires this permit finds an element to
		// take.
		m_semAsynNotify.release();
	}
	
	/**获取异步任务信息*/
	public IBaseTask popAsynTask()
			throws InterruptedException {
		m_semAsynNotify.acquire();
		return m_lstAsynTask.take();
	}
	
	/**启动定时循环检测*/
	public void checkTimerTask(long _lStartTime) throws InterruptedException{
		// Scans every period step from _lStartTime to the current tick inclusive, e.g. start 1200,
		// now 1400, period 100 checks 1200, 1300 and 1400; keys match only if _lStartTime is
		// aligned to the period, as ticks from getTimerTaskNowTime are.
		long lRefreshTimestamp = getTimerTaskNowTime();
		try {
			m_lockTimerTask.lock();
			for(long lKeyTime = _lStartTime;lKeyTime<=lRefreshTimestamp;lKeyTime+=m_iTimerTaskCheckPeroid) {
				LinkedList<IBaseTask> lstTimerTask = m_hmTimerTask.remove(lKeyTime);
				if(lstTimerTask != null) {
					for(IBaseTask oTask : lstTimerTask) {
						m_lstTask.put(oTask);
					}
					lstTimerTask = null;
				}
			}
		}finally {
			m_lockTimerTask.unlock();
		}
	}
	
	/**
	 * The read lock pairs with the write lock in refreshTimerTaskNowTime, so readers see the whole
	 * 64-bit value last written.
	 */
	public long getTimerTaskNowTime() {
		long lRefreshTimestamp = 0;
	       	try {
	    		m_rwlRefreshTimestamp.readLock().lock();
	    		lRefreshTimestamp = m_lRefreshTimestamp;
	    	}finally {
	    		m_rwlRefreshTimestamp.readLock().unlock();
	    	}
		
		return lRefreshTimestamp;
	}
	
	public void refreshTimerTaskNowTime() {
		long lNowTimeMillis = System.currentTimeMillis();
        int iDeltaTime = (int)(lNowTimeMillis%m_iTimerTaskCheckPeroid);
        
    	try {
    		m_rwlRefreshTimestamp.writeLock().lock();
    		m_lRefreshTimestamp = lNowTimeMillis - iDeltaTime;
    	}finally {
    		m_rwlRefreshTimestamp.writeLock().unlock();
    	}
	}
	
}
