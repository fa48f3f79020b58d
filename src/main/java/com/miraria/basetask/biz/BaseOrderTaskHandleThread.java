/*
 * Worker tied to one index: its constructor creates that index's queue in BaseTaskMgr, and run
 * takes the tasks pushed to it and runs them in push order, one at a time on this thread, until
 * interrupted.
 */
package com.miraria.basetask.biz;

import com.miraria.basetask.task.BaseTaskMgr;
import com.miraria.basetask.task.IBaseTask;

/**处理指定线程序列任务*/
public final class BaseOrderTaskHandleThread extends Thread {
	private final int m_iIndex;
	
	public BaseOrderTaskHandleThread(int _iIndex) {
		m_iIndex = _iIndex;
		BaseTaskMgr.getInstance().initThreadTask(m_iIndex);
	}
	
	public void run() {
		try {
			while( !this.isInterrupted() ) {
				IBaseTask oTask = BaseTaskMgr.getInstance().popThreadTask( m_iIndex );
				if(oTask != null){
					try {
						oTask.run();
					} catch (RuntimeException e) {
						System.out.println("[BaseOrderTaskHandleThread.run]Error:" + e.getMessage());
					}
					oTask = null;
				}
			}
		} catch (InterruptedException e) {
			System.out.println("[BaseOrderTaskHandleThread.run]Error:" + e.getMessage());
			this.interrupt();
		}
		
	}
}
