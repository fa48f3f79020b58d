/*
 * Drives timed tasks: each pass advances BaseTaskMgr's rounded clock, releases the lists due since
 * the previous pass, then sleeps one check period; an interrupt, as exitThread sends, ends it.
 */
package com.miraria.basetask.biz;

import com.miraria.basetask.task.BaseTaskMgr;
import com.miraria.common.BaseCommonConstant;

public class BaseTimerTaskCheckThread extends Thread{
	
	private int m_iCheckTime = BaseCommonConstant.m_iTimerCheckTime;
	
	public void exitThread(){
		this.interrupt();
	}
	
	   public void run(){
	    	
	    	// Set once before the loop so the first startTime is a real tick, not the field's
	    	// initial zero.
	    	BaseTaskMgr.getInstance().refreshTimerTaskNowTime();
	    	
	    	try {
				while(!this.isInterrupted()){
					long startTime = BaseTaskMgr.getInstance().getTimerTaskNowTime();
					BaseTaskMgr.getInstance().refreshTimerTaskNowTime();
					BaseTaskMgr.getInstance().checkTimerTask(startTime);
					sleep(m_iCheckTime);
				}
			} catch (InterruptedException e) {
				System.out.println("[BaseTimerTaskCheckThread.run]Error:" + e.getMessage());
				this.interrupt();
			}
	    }
}
