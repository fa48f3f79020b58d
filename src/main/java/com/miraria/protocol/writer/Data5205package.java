/*
 * Builds the escaped 0x5205 request frame that asks for live video from one device channel. An XML
 * body carries a zero-padded serial number, the device id and the channel. It is framed as serial,
 * protocol code, body length and body, and a CRC16 over that block is appended. Start and end
 * flags are added around the result, and the whole frame is escaped before being copied into a new
 * buffer.
 */
package com.miraria.protocol.writer;

import com.miraria.common.BaseCommonConstant;
import com.miraria.common.BaseCommonFunc;
import com.miraria.netty.NettyUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 查询视频播放二进制文件
 * 指令类型：0x5205
 */

public class Data5205package {
 
	    //生成实时视频请求报文（转义后）
    public static ByteBuf make5205Data(String _sDeviceId,int _iViewChannel){
         
        int iStartFlag = BaseCommonConstant.PROTOCOL_HEADER;
        int iSerialNo = BaseCommonFunc.genRtuSerialNo();
        int iProtocolCode = 0x5205;
        int iDataLen = 0;
        String sContext = "";
        int iEndFlag = BaseCommonConstant.PROTOCOL_TAILER;
        
        String sSerialNo = iSerialNo +"";
        //序列号是四个字节，那么不够的补零
        int iSerialNoLen = sSerialNo.trim().length();
        // Serials shorter than four digits are left-padded with zeros, so 37 becomes 0037; longer
        // serials pass through unchanged, so the field can be longer than four bytes.
        if(iSerialNoLen<4){
        	int iLen = 4-iSerialNoLen;
        	for (int i = 0; i < iLen; i++) {
        		sSerialNo = "0"+sSerialNo;
			}
        }
        int type = 1;
        int channel = _iViewChannel;
        String deviceid = _sDeviceId;
        String mediatype = "1";

       sContext = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        		+ "<Message Verison=\"1.0\">" 
        		+"<IE_HEADER MessageDir=\"CLIENT_TO_CONTROL\" MessageType=\"LIVE_MEDIA_REQ\" request_seq=\""+sSerialNo+"\"/>"
        		+"<IE_BODY"+" type=\""+type +"\""
        		+" deviceid=\""+deviceid+"\""
                +" channel=\""+channel+"\""
                +" mediatype=\""+mediatype+"\" " +"/>"+" </Message>";

        // The length counts the body's characters, measured before the body is converted to bytes.
        iDataLen = sContext.length();      

        byte byStartFlag = (byte)iStartFlag;
        byte[] bySerialNo = BaseCommonFunc.AsciiString2bytes(sSerialNo);
        byte[] byProtocolCode = BaseCommonFunc.int2Bytes(iProtocolCode);
        byte[] byDataLen = BaseCommonFunc.int2Bytes(iDataLen);
        byte[] byDataContext = BaseCommonFunc.AsciiString2bytes(sContext);
        byte byEndFlag = (byte)iEndFlag;

        // Sized exactly to the four parts, so array() below returns only the written bytes with no
        // spare capacity.
        ByteBuf bbfRealMsg = Unpooled.buffer(bySerialNo.length + byProtocolCode.length + byDataLen.length + byDataContext.length);
        bbfRealMsg.writeBytes(bySerialNo);
        bbfRealMsg.writeBytes(byProtocolCode);
        bbfRealMsg.writeBytes(byDataLen);
        bbfRealMsg.writeBytes(byDataContext);
        
        // The CRC covers serial, code, length and body, but not the start and end flags.
        int iCrc16 = NettyUtil.crc16netty(bbfRealMsg);//CRC16
    
        byte[] byiCrc16 = BaseCommonFunc.int2Bytes(iCrc16);//CRC数据校验

        byte[] abyRealMsg = bbfRealMsg.array();
        ByteBuf bbMsg = Unpooled.buffer(abyRealMsg.length + byiCrc16.length + 2);//加上起始符和结束符
        bbMsg.writeByte(byStartFlag);
        bbMsg.writeBytes(abyRealMsg);
        bbMsg.writeBytes(byiCrc16);
        bbMsg.writeByte(byEndFlag);
        
        
        //对整条报文进行转义
        byte[] byEscape = BaseCommonFunc.escape(bbMsg.array());
        String sHexEscape = BaseCommonFunc.bytesToHexString(byEscape);
        
        
        

        System.out.println("[Data5205package]print send hexEscape message="+sHexEscape);
        
        // Escaping runs over the whole frame, including the flags and CRC; the result is copied
        // into a buffer sized to the escaped length.
        ByteBuf bbMsgEscape = Unpooled.buffer(byEscape.length);

        bbMsgEscape.writeBytes(byEscape);
       
        return bbMsgEscape;
    }
    

}
