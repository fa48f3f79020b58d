/*
 * Decodes a shorter frame in its constructor: a two-byte code, a two-byte length word whose low 12
 * bits give the payload size, then the payload, which is copied into its own buffer.
 */
package com.miraria.protocol;

import com.miraria.common.BaseCommonFunc;

import java.nio.ByteBuffer;

public class ParseProtocolView implements IProtocolMsg {

	public int iProtocolCode; // 协议码
	public int iDataLen; // 内容长度
	public ByteBuffer bbPayload;// 负载的字节流
	public String sProtocolMessageHex = "";

	public ParseProtocolView(ByteBuffer _bbfMessage) {
		try {
			// 此处实现对协议消息的解析
			byte[] abyMsg = _bbfMessage.array();
			sProtocolMessageHex = BaseCommonFunc.bytesToHexString(abyMsg);
			sProtocolMessageHex = sProtocolMessageHex.toUpperCase();
			
			// Reading starts at the buffer's current position, high byte times 256 plus low byte.
			iProtocolCode = BaseCommonFunc.byte2Int(_bbfMessage.get())*256+BaseCommonFunc.byte2Int(_bbfMessage.get());

			iDataLen = BaseCommonFunc.byte2Int(_bbfMessage.get())*256+BaseCommonFunc.byte2Int(_bbfMessage.get());
			int iPayloadSize = iDataLen&0xFFF;// 低12位是长度
			byte[] abyPayload = new byte[iPayloadSize];
			_bbfMessage.get(abyPayload);
			
			bbPayload = ByteBuffer.allocate(iPayloadSize);
			bbPayload.put(abyPayload);
			bbPayload.flip();
		} catch (Exception e) {
			System.err
					.println("[ParseProtocolView]" + e.getMessage());
		}
	}
}
