/*
 * Handles 0x5504 pushes from the server by appending each video byte chunk to storage held by
 * NettySocketMgr. The message is parsed into a payload whose byView0001 field carries the chunk. A
 * null chunk is ignored, and parse or storage failures are caught and logged.
 */
package com.miraria.protocol.task;

import com.miraria.netty.client.ClientInstance;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.protocol.IProtocolHandler;
import com.miraria.protocol.IProtocolInstance;
import com.miraria.protocol.IProtocolMsg;
import com.miraria.protocol.ParseProtocolView;
import com.miraria.protocol.payload.ProtocolPayload_5504_RecViewCmdReport;

/**
 * 功能：接收服务器推送的视频二进制文件
 * 指令类型：0x5504
 */
public class ProtocolHandler_5504_RecViewCmdPackage implements IProtocolHandler{
   
    @Override
    public void handle(IProtocolInstance _oProtocolInstance, IProtocolMsg _oProtocolMsg) {
           
            // Null arguments return quietly, but an argument of another type throws
            // ClassCastException before the try block.
            ClientInstance oClientInstance = (ClientInstance)_oProtocolInstance;
            if(oClientInstance == null)
            {
                    return;
            }
            ParseProtocolView oParseProtocolView = (ParseProtocolView)_oProtocolMsg;
            if(oParseProtocolView == null)
            {
                    return;
            }
        try {
        	ProtocolPayload_5504_RecViewCmdReport oPayload = new ProtocolPayload_5504_RecViewCmdReport(oParseProtocolView);
        	 byte[] byView0001 = oPayload.byView0001;
        	    if(byView0001 !=null){
        	    	//保存接收到的视频二进制数据
        	    	NettySocketMgr.getInstance().addViewBytesFile(byView0001);
                	int iNumViewBytes = NettySocketMgr.getInstance().getNumViewBytes();
                	// Only the point where the manager's count equals exactly 2 is logged; later
                	// chunks print nothing here.
                	if(iNumViewBytes==2){
                	System.out.println("[ProtocolHandler_5504_RecViewCmdPackage]iNumViewBytes=  "+iNumViewBytes);
                	}
            }
            
                } catch (Exception e) {
                    System.err.println("[ProtocolHandler_5504_RecViewCmdPackage]业务处理出错"+e.getMessage());
            }
            
    }
    
}
