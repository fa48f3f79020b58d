/*
 * Runs on its own thread and sends the client SSRC frame once to every socket listed by
 * NettySocketMgr. It polls the manager's socket list with no delay until the list is non-empty. It
 * then sends a separately built 0x5501 frame through each socket whose instance is a non-null
 * ClientInstance, and the thread ends.
 */
package com.miraria.task;

import com.miraria.netty.client.ClientInstance;
import com.miraria.netty.client.NettySocket;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.protocol.writer.Data5501package;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class Client_5501_RunnableTask extends Thread{
    
    /**
     * Passed unchanged to make5501Data, which needs a decimal integer string.
     */
    String m_client_ssrc;
    private volatile boolean bExitThread = false;
    private ReentrantLock m_lockNormalTask;//任务处理锁

    public Client_5501_RunnableTask(String _client_ssrc)
    {
    	m_client_ssrc = _client_ssrc;
        m_lockNormalTask = new ReentrantLock();
       
    }

    @Override
    public void run()
    {
            try{
                   m_lockNormalTask.lock();
                   
                   //等待连接建立后，向所有连接发送一次SSRC
                   while(bExitThread==false)
                    {

                         LinkedList<NettySocket> lstNettySocket = NettySocketMgr.getInstance().getNettySocketList();
                         if(lstNettySocket != null && lstNettySocket.size()>0)
                         {
                       	 // Set before sending, so only one pass over the list is made; until then
                       	 // the loop spins with no initial sleep, unlike the 0x5205 task.
                       	 bExitThread=true;
                           int iSize = lstNettySocket.size();
                   		  System.out.println("[Client_5501_RunnableTask]lstNettySocket.size(): "+iSize);

                            for(int i=0;i<iSize;i++)
                            {
                                NettySocket oNettySocket = lstNettySocket.get(i);
                                ClientInstance oClientInstance = (ClientInstance)oNettySocket.getNettyInstance();
                                if(oClientInstance!=null)
                                {
                                    oClientInstance.send(Data5501package.make5501Data(m_client_ssrc));
                                }
                            }
                         }
                       }
            }catch (Exception e ){
                    // A non-numeric SSRC makes the first make5501Data call throw and lands here,
                    // so no socket is sent the frame.
                    System.out.println("[Client_5501_RunnableTask]发送信息给RTU设备出错  "+e.getMessage());
                    
                   
            }finally{
                    m_lockNormalTask.unlock();
               
            } 
          
    }

 
}
