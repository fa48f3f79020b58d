package com.miraria.basetask.biz;

import com.miraria.basetask.task.BaseTaskMgr;
import com.miraria.basetask.task.IBaseTask;

/**处理随机线程任务*/
public final class BaseRandTaskHandleThread extends Thread {

	public void run() {
		try {
			while( !this.isInterrupted() ) {
				IBaseTask oTask = BaseTaskMgr.getInstance().popTask();
				if(oTask != null){
					// Also runs timer tasks once they are due; a failing task is logged and the
					// loop goes on with the next one.
					try {
						oTask.run();
					} catch (RuntimeException e) {
						System.out.println("[BaseRandTaskHandleThread.run]Error:" + e.getMessage());
					}
					oTask = null;
				}
			}
		} catch (InterruptedException e) {
			System.out.println("[BaseRandTaskHandleThread.run]Error:" + e.getMessage());
			this.interrupt();
		}
		
	}

}
