/*
 * Decodes one framed message in its constructor, reading fields in wire order from the buffer's
 * current position: start flag, check value, serial number, function code, length word, payload
 * and end flag. Each two-byte field is the high byte times 256 plus the low byte. Failures are
 * only printed, and later fields keep their defaults.
 */
package com.miraria.protocol;

import com.miraria.common.BaseCommonFunc;

import java.nio.ByteBuffer;

public class ParseProtocolHex implements IProtocolMsg {
	public int iStartFlag;		//文头标志(协议起始标志，占一个字节)            
	public int iCrc16;			//CRC16校验码的值（范围为0x0000~0XFFFF）
	public String sSerialNo;	//设备序列号
	public int iProtocolCode;	//功能指令
	public int iDataLen;		//数据段的长度(低12位有效)
	public ByteBuffer bbPayload;//对象数据  
	public int iEndFlag;		//终止标志	
	
	public String sProtocolMessageHex = "";
	
	public ParseProtocolHex(ByteBuffer _bbfMessage) {

		   
		try {
			// 此处实现对协议消息的解析
			byte[] abyMsg = _bbfMessage.array();
			// array() gives the whole backing array, so the logged hex also holds bytes before the
			// current position.
			sProtocolMessageHex = BaseCommonFunc.bytesToHexString(abyMsg);
			sProtocolMessageHex = sProtocolMessageHex.toUpperCase();
			System.out.println("[ParseProtocolHex  ] print received hex message="+sProtocolMessageHex);

			iStartFlag=BaseCommonFunc.byte2Int(_bbfMessage.get());
			iCrc16=BaseCommonFunc.byte2Int(_bbfMessage.get())*256+BaseCommonFunc.byte2Int(_bbfMessage.get());
			byte[] tmpSerialNo = new byte[4];
			_bbfMessage.get(tmpSerialNo);
			sSerialNo=BaseCommonFunc.bcd2StringDeviceAddr(tmpSerialNo);
			iProtocolCode=BaseCommonFunc.byte2Int(_bbfMessage.get())*256+BaseCommonFunc.byte2Int(_bbfMessage.get());
			iDataLen = BaseCommonFunc.byte2Int(_bbfMessage.get())*256+BaseCommonFunc.byte2Int(_bbfMessage.get()); // 内容长度
			// For example, length bytes 10 05 give iDataLen 4101 and a 5-byte payload.
			int iPayloadSize = iDataLen&0xFFF;// 低12位是长度
			byte[] abyPayload = new byte[iPayloadSize];			
			_bbfMessage.get(abyPayload);
			bbPayload = ByteBuffer.allocate(iPayloadSize);
			bbPayload.put(abyPayload);
			// After flip, the copy reads from position 0 to iPayloadSize, so payload classes see
			// every payload byte.
			bbPayload.flip();
			
			iEndFlag=BaseCommonFunc.byte2Int(_bbfMessage.get());
		} catch (Exception e) {
			System.err
					.println("[ParseProtocolHex]" + e.getMessage());
		}
	}
	
}
