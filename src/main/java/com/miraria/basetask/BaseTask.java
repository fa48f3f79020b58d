/*
 * Eager singleton whose init asks ThreadMgr to start the order, random, timer-check and
 * asynchronous task threads, in that order.
 */
package com.miraria.basetask;

import com.miraria.basetask.thread.ThreadMgr;

public class BaseTask {
	
	private static final BaseTask m_instance = new BaseTask();  
	public static BaseTask getInstance() {  
		return m_instance;  
	} 
	
	public void init(){
		ThreadMgr.getInstance().startOrderTaskHandleThread();
		ThreadMgr.getInstance().startRandTaskHandleThread();
		ThreadMgr.getInstance().startTimerTaskCheckThread();
		
		ThreadMgr.getInstance().startAsynTaskDealThread();
	}
	
	
}
