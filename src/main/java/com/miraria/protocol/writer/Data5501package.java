/*
 * Builds the unescaped frame that hands the client SSRC to the media server. It holds start byte
 * 0x55, frame type 0x01, the length value 4 as encoded by int2Bytes, and then the SSRC as encoded
 * by int2Byte4. Unlike the 0x5205 frame, it has no CRC, no end flag and no escaping.
 */
package com.miraria.protocol.writer;

import com.miraria.common.BaseCommonFunc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.math.BigInteger;

/**
 * 发送客户端SSRC报文
 */
public class Data5501package {
 
    //生成包含客户端SSRC的报文
    public static ByteBuf make5501Data(String _client_ssrc){
        
         //开始符85
        int iStartFlag = 0x55;
        //帧类型
        int Frame_type =0x01;  //长度1字节
        //帧信息长度
        int Frame_value =0x04;  //后面SSRC的字节数
        // The SSRC string must be a decimal integer; intValue keeps only its low 32 bits, so
        // 4294967297 becomes 1.
        BigInteger bint = new BigInteger(_client_ssrc); 
        int  issrc = bint.intValue();

        byte byStartFlag = (byte)iStartFlag;
        byte byFrameType = (byte)Frame_type;
        byte[] byFrame_value = BaseCommonFunc.int2Bytes(Frame_value);
        byte[] byssrc = BaseCommonFunc.int2Byte4(issrc);


        ByteBuf bbfRealMsg = Unpooled.buffer(2+ byFrame_value.length + byssrc.length);
        bbfRealMsg.writeByte(byStartFlag);
        bbfRealMsg.writeByte(byFrameType);
        bbfRealMsg.writeBytes(byFrame_value);  
        bbfRealMsg.writeBytes(byssrc);                   
        

        return bbfRealMsg;
    }
}
