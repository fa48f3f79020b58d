/*
 * Command-line entry that registers the handlers for protocols 0x2205 and BYTE_5504, connects to
 * the server given by the first two arguments or to the built-in defaults, then starts the 5205
 * task for the fixed device id on channel 0 and a SaveFileThread; each of those two runs on its
 * own thread, so main returns while they and the connection keep going.
 */
package com.miraria;

import com.miraria.common.BaseCommonConstant;
import com.miraria.common.SaveFileThread;
import com.miraria.netty.NettyPressureClient;
import com.miraria.protocol.ProtocolHandlerMgr;
import com.miraria.protocol.task.ProtocolHandler_2205_SendViewCmdPackage;
import com.miraria.protocol.task.ProtocolHandler_5504_RecViewCmdPackage;
import com.miraria.task.Client_5205_RunnableTask;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class ClientConnectionTest {
	public static NettyPressureClient oNettyPressureClient=null;
	
	 private static void _initDeviceProtocol() {
		  ProtocolHandlerMgr.getInstance().registerProtocolHandlerHex(0x2205, new ProtocolHandler_2205_SendViewCmdPackage());
		  ProtocolHandlerMgr.getInstance().registerProtocolHandlerHex(BaseCommonConstant.BYTE_5504, new ProtocolHandler_5504_RecViewCmdPackage());
	  }
	 
	public static void main(String args[]){
		 _initDeviceProtocol();
		 String sIP="203.0.113.10";
		 int iPort=10000;
		 String sDeviceId="rdmonitor";
		 int iViewChannel=0;
		 // With fewer than two arguments both defaults stay; a non-numeric port makes parseInt
		 // throw before anything connects.
		 if(args.length>=2){
			 sIP=args[0];
			 iPort=Integer.parseInt(args[1]);
		 }
		 VideoAPI.startConnect( sIP,  iPort) ;
		 Client_5205_RunnableTask   oClient_5205_RunnableTask=new Client_5205_RunnableTask(sDeviceId,iViewChannel);
		  oClient_5205_RunnableTask.start(); 
		  //开启解码保存视频文件线程
		  SaveFileThread  oSaveVideoThread=new SaveFileThread();
		  oSaveVideoThread.start();
	}

	/**
	 * 连接服务器
	 */
	public  static void startConnect(String _sIp, int _iPort) {  
        EventLoopGroup group = new NioEventLoopGroup();  
        oNettyPressureClient = new NettyPressureClient(_sIp,_iPort,group);  
        oNettyPressureClient.start(); 
    } 

}
