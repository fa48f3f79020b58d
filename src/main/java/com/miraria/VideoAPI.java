/*
 * Opens the video connection to a device and starts the threads that request and keep it.
 * initCreate and restartCreate share one sequence: mark video as initialising, reset the view byte
 * state in NettySocketMgr, register the two protocol handlers, store the target, replace the
 * static client through startConnect, start a 5205 task, then create or update the single
 * No2ConnectionThread. The client, the channel and that thread are static, so all instances share
 * one connection at a time and the latest call wins.
 */
package com.miraria;

import com.miraria.common.BaseCommonConstant;
import com.miraria.common.No2ConnectionThread;
import com.miraria.netty.NettyPressureClient;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.protocol.ProtocolHandlerMgr;
import com.miraria.protocol.task.ProtocolHandler_2205_SendViewCmdPackage;
import com.miraria.protocol.task.ProtocolHandler_5504_RecViewCmdPackage;
import com.miraria.task.Client_5205_RunnableTask;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.ByteArrayInputStream;

public class VideoAPI {
   String ipAddr ="203.0.113.10";
   int port =10000;
   String deviceId ="rdmonitor";
   String sRemark="";
   public static int iChannelAmt =0;
   ByteArrayInputStream bais;
   public static NettyPressureClient oNettyPressureClient=null;
   /**
    * Static although set by instance methods, so the channel from the latest initCreate or
    * restartCreate on any instance is the one all instances see.
    */
   public static int iViewChannel=0;
   static int initbuffflag=0;
   static byte[] buffer =	new byte[300000];
 	static byte[] framebuffer = new byte[600000];
	/**
	 * Static and created at most once, by whichever of initCreate or restartCreate runs first;
	 * later calls on any instance update it.
	 */
	static No2ConnectionThread oNo2ConnectionThread;
	 /**
	  * Builds new handler objects on each call, and both initCreate and restartCreate call it
	  * every time.
	  */
	 private static void _initDeviceProtocol() {
		  ProtocolHandlerMgr.getInstance().registerProtocolHandlerHex(0x2205, new ProtocolHandler_2205_SendViewCmdPackage());
		  ProtocolHandlerMgr.getInstance().registerProtocolHandlerHex(BaseCommonConstant.BYTE_5504, new ProtocolHandler_5504_RecViewCmdPackage());
	  }
	
	
	/**
	 * 连接服务器
	 */
	public  static void startConnect(String _sIp, int _iPort) {  
		  // Closes the client this one replaces, so its video stops coming.
		  if(oNettyPressureClient!=null){
			  oNettyPressureClient.stopConnect();
		  }
		  // Runs after the old client is stopped and before the new one is built, so the reset
		  // falls between the two connections; initCreate and restartCreate make the same three
		  // calls just before, so on those paths they run twice.
		  NettySocketMgr.getInstance().setNumViewBytes();
		  NettySocketMgr.getInstance().getAllViewTemp();
		  NettySocketMgr.getInstance().clearViewBytesFile();
        // Each connection gets its own event loop group, handed to the client; no reference to it
        // is kept here.
        EventLoopGroup group = new NioEventLoopGroup();  
        oNettyPressureClient = new NettyPressureClient(_sIp,_iPort,group);  
        oNettyPressureClient.start(); 
    } 
	
	/**
	 * Each call opens a new connection, closing the previous one, and starts a new 5205 task;
	 * restartCreate runs the same steps with a different log prefix.
	 */
	public void initCreate(String _sIp, int _iPort,String _DeviceId, int _iViewChannel){
		System.out.println("[initCreate]-------------------------------------------------------------[initCreate]");
		 // Set before the connection is replaced, so it is already true when the new client
		 // starts.
		 NettySocketMgr.getInstance().setInitVideo(true);
		 NettySocketMgr.getInstance().setNumViewBytes();
		  NettySocketMgr.getInstance().getAllViewTemp();
		  NettySocketMgr.getInstance().clearViewBytesFile();
		 _initDeviceProtocol();
		 iViewChannel=0;
		 ipAddr=_sIp;
		 port=_iPort;
		 deviceId=_DeviceId;
		 iViewChannel=_iViewChannel;
		 // Only logs; no step below depends on the channel amount.
		 if(iChannelAmt==8){
		 System.out.println("[VideoAPI.initCreate]iChannelAmt == 8  "+iChannelAmt);
		 }
		 startConnect( ipAddr,  port) ;
		    	 // A new task is created on every call with the id and channel just stored, after
		    	 // start() has returned on the new client.
		    	 new Client_5205_RunnableTask(deviceId,iViewChannel).start();
		    	 System.out.println("[VideoAPI.initCreate]ipAddr  "+ipAddr);
		    	 System.out.println("[VideoAPI.initCreate]port  "+port);
		    	 System.out.println("[VideoAPI.initCreate]deviceId  "+deviceId);
		    	 System.out.println("[VideoAPI.initCreate]sRemark  "+sRemark);
		    	 System.out.println("[VideoAPI.initCreate]iChannelAmt  "+iChannelAmt);
		    	
		    	 // Only the first call creates the thread; later calls pass it the new address,
		    	 // device id and channel.
		    	 if(oNo2ConnectionThread==null){
		    		 System.out.println("[VideoAPI.initCreate]--------------------------oNo2ConnectionThread == null ");
		    		 oNo2ConnectionThread=new No2ConnectionThread(ipAddr,port,deviceId,iViewChannel);
		    		 oNo2ConnectionThread.start();
		    	 }
		    	 else{
		    		 oNo2ConnectionThread.setViewChannel(ipAddr,port,deviceId,iViewChannel);
		    	 }
		
	}
	
	public void restartCreate(String _sIp, int _iPort,String _DeviceId, int _iViewChannel){
		System.out.println("[restartCreate]-------------------------------------------------------------[restartCreate]");
		 NettySocketMgr.getInstance().setInitVideo(true);
		 NettySocketMgr.getInstance().setNumViewBytes();
		  NettySocketMgr.getInstance().getAllViewTemp();
		  NettySocketMgr.getInstance().clearViewBytesFile();
		 _initDeviceProtocol();
		 iViewChannel=0;
		 ipAddr=_sIp;
		 port=_iPort;
		 deviceId=_DeviceId;
		 iViewChannel=_iViewChannel;
		 if(iChannelAmt==8){
		 System.out.println("[VideoAPI.restartCreate]iChannelAmt == 8  "+iChannelAmt);
		 }
		 startConnect( ipAddr,  port) ;
		    	 new Client_5205_RunnableTask(deviceId,iViewChannel).start();
		    	 System.out.println("[VideoAPI.restartCreate]ipAddr  "+ipAddr);
		    	 System.out.println("[VideoAPI.restartCreate]port  "+port);
		    	 System.out.println("[VideoAPI.restartCreate]deviceId  "+deviceId);
		    	 System.out.println("[VideoAPI.restartCreate]sRemark  "+sRemark);
		    	 System.out.println("[VideoAPI.restartCreate]iChannelAmt  "+iChannelAmt);
		    	
		    	 if(oNo2ConnectionThread==null){
		    		 System.out.println("[VideoAPI.restartCreate]--------------------------oNo2ConnectionThread == null ");
		    		 oNo2ConnectionThread=new No2ConnectionThread(ipAddr,port,deviceId,iViewChannel);
		    		 oNo2ConnectionThread.start();
		    	 }
		    	 else{
		    		 oNo2ConnectionThread.setViewChannel(ipAddr,port,deviceId,iViewChannel);
		    	 }
		
	}
	
	
}
