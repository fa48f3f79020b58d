/*
 * Runs on its own thread and sends one 0x5205 live video request to every socket in
 * NettySocketMgr. After a one-second delay it polls the manager's socket list until the list holds
 * at least one socket. It then builds a separate frame for each socket whose instance is a
 * non-null ClientInstance and sends it, after which the thread ends.
 */
package com.miraria.task;

import com.miraria.netty.client.ClientInstance;
import com.miraria.netty.client.NettySocket;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.protocol.writer.Data5205package;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class Client_5205_RunnableTask extends Thread{

        /**
         * Each task owns its own lock, taken for the whole of run() and released in the finally
         * block.
         */
        private ReentrantLock m_lockNormalTask;//任务处理锁
        private volatile boolean bExitThread = false;
        private String m_sDeviceId;
        private int m_iViewChannel;

        public Client_5205_RunnableTask(String _sDeviceId,int _iViewChannel)
        {
                m_lockNormalTask = new ReentrantLock();
                m_sDeviceId = _sDeviceId;
                m_iViewChannel = _iViewChannel;
       
        }

        @Override
        public void run()
        {
                try{
                       m_lockNormalTask.lock();
                       Thread.sleep(1000);
                       
                       //等待连接建立后，向所有连接发送一次请求
                       while(bExitThread==false)
                        {
                             // The list is re-read with no pause until it is non-empty; the flag
                             // is set before sending, so the loop makes only one sending pass.
                             LinkedList<NettySocket> lstNettySocket = NettySocketMgr.getInstance().getNettySocketList();
                             if(lstNettySocket != null && lstNettySocket.size()>0)
                             {
                            	 bExitThread=true;
                                 int iSize = lstNettySocket.size();
                        		  System.out.println("[Client_5205_RunnableTask]lstNettySocket.size(): "+iSize);

                                 for(int i=0;i<iSize;i++)
                                 {
                                     NettySocket oNettySocket = lstNettySocket.get(i);
                                     ClientInstance oClientInstance = (ClientInstance)oNettySocket.getNettyInstance();
                                     if(oClientInstance!=null)
                                     {
                                         // A new frame is built for each socket, so each send gets
                                         // its own buffer.
                                         oClientInstance.send(Data5205package.make5205Data(m_sDeviceId,m_iViewChannel));
                                     }
                                 }
                             }
                        }
                }catch (Exception e ){
                        // An interrupted sleep or a failing send ends the task here, and sockets
                        // after the failing one get no request.
                        System.out.println("[Client_5205_RunnableTask]发送信息给RTU设备出错  "+e.getMessage());
                        
                       
                }finally{
                        m_lockNormalTask.unlock();
                   
                } 
              
        }

 
       
   
}
