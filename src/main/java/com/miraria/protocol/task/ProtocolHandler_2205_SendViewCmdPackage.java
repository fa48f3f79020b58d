/*
 * Handles the media server's 0x2205 reply to a video query by moving the client over to the media
 * server named in the reply. The payload gives an SSRC, an IP and a client port. When all three
 * are present, the current socket is removed from NettySocketMgr and the pressure client in
 * VideoAPI is stopped and cleared. A new connection is then opened to the given address, and a
 * Client_5501_RunnableTask is started to send the SSRC once a socket is listed. A reply missing
 * any field only stops and clears the pressure client.
 */
package com.miraria.protocol.task;

import com.miraria.VideoAPI;
import com.miraria.netty.client.ClientInstance;
import com.miraria.netty.client.NettySocket;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.protocol.IProtocolHandler;
import com.miraria.protocol.IProtocolInstance;
import com.miraria.protocol.IProtocolMsg;
import com.miraria.protocol.ParseProtocolHex;
import com.miraria.protocol.payload.ProtocolPayload_2205_SendViewCmdReport;
import com.miraria.task.Client_5501_RunnableTask;

/**
 * 功能：流媒体服务器返回客户端查询视频播放指令
 * 指令类型：0x2205
 */
public class ProtocolHandler_2205_SendViewCmdPackage implements IProtocolHandler{
   
    @Override
    public void handle(IProtocolInstance _oProtocolInstance, IProtocolMsg _oProtocolMsg) {
           
            // Null arguments return quietly, but an argument of another type throws
            // ClassCastException here, before the try block can catch it.
            ClientInstance oClientInstance = (ClientInstance)_oProtocolInstance;
            if(oClientInstance == null)
            {
                    return;
            }
            ParseProtocolHex oProtocolMsgHex = (ParseProtocolHex)_oProtocolMsg;
            if(oProtocolMsgHex == null)
            {
                    return;
            }
        try {
            
        	ProtocolPayload_2205_SendViewCmdReport oPayload = new ProtocolPayload_2205_SendViewCmdReport(oProtocolMsgHex);
                String client_ssrc=oPayload.client_ssrc;
                String mediaserver_ip = oPayload.mediaserver_ip;
                int mediaserver_client_port = oPayload.mediaserver_client_port;
            // A port of 0 counts as missing, the same as a null SSRC or IP.
            if(client_ssrc !=null && mediaserver_ip != null && mediaserver_client_port !=0){

                NettySocket oNettySocket = oClientInstance.getNettySocket();
                if(oNettySocket != null)
                {
                	// The old channel is taken out of the manager before the new connection is
                	// made, because the 5501 task sends to whatever sockets the manager lists;
                	// nulling the locals only drops this method's own references.
                	NettySocketMgr.getInstance().removeNettySocket(oNettySocket.getChannel());
                	oClientInstance = null;
                	oNettySocket = null;
                }
            	
            	VideoAPI.oNettyPressureClient.stopConnect();	
            	VideoAPI.oNettyPressureClient = null;
            	VideoAPI.startConnect(mediaserver_ip,mediaserver_client_port);
                // The task runs on its own thread and keeps polling the manager until a socket is
                // listed, then sends the SSRC through each one.
                Client_5501_RunnableTask oClient_5501_RunnableTask = new Client_5501_RunnableTask(client_ssrc);
                oClient_5501_RunnableTask.start();
            }else {
            	System.err.println("[ProtocolHandler_2205_SendViewCmdPackage] received errorInfo");
            	VideoAPI.oNettyPressureClient.stopConnect();	
            	VideoAPI.oNettyPressureClient = null;            	
            }
            } catch (Exception e) {
                    // Parse or reconnection failures end here with only a log line, and whatever
                    // steps ran before the failure stay done.
                    System.err.println("[ProtocolHandler_2205_SendViewCmdPackage]业务处理出错"+e.getMessage());
            }
            
    }
    
}
