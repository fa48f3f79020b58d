/*
 * Runs tasks from BaseTaskMgr's asynchronous queue one at a time, blocking in popAsynTask while it
 * is empty; a task's exception is logged and the loop goes on.
 */
package com.miraria.basetask.biz;

import com.miraria.basetask.task.BaseTaskMgr;
import com.miraria.basetask.task.IBaseTask;

public class BaseAsynTaskQueueDealThread extends Thread{
	 private volatile boolean m_bExitThread=false;
	    public void exitThread(){
	    	m_bExitThread=true;
	    	// Setting the flag alone would not wake a thread blocked in popAsynTask; the interrupt
	    	// breaks that wait and run exits through its catch.
	    	this.interrupt();
	    }
	    
		public void run() {
			try {
				while(!m_bExitThread) {
					IBaseTask oTask = BaseTaskMgr.getInstance().popAsynTask();
					if(oTask != null) {
						try{	
							oTask.run();
							oTask = null;
						}catch(Exception e){
							System.out.println("[BaseAsynTaskQueueDealThread]:  "+
							oTask.getClass().getName()+" Error!"+ e.getMessage());
						}
					}
				}
			} catch (InterruptedException e) {
				System.out.println("[BaseAsynTaskQueueDealThread]:  "+"BaseAsynTaskQueueDealThread exit");
			}
		}
}
