/*
 * Checks a frame by comparing the 16-bit value held in bytes 1 and 2 of the backing array with
 * Crc.crc16 over the bytes copied from index 3.
 */
package com.miraria.common;

import java.nio.ByteBuffer;

public class CheckCrc16Hex
{
	public ByteBuffer bbRealMsg;
	public int iCrc16;

	public boolean isValidNio(ByteBuffer _bbfMessage)
	{
		boolean bValid=false;
		byte[] abyMsg=_bbfMessage.array();
		int iMsgSize=_bbfMessage.remaining();
		//除去头部7E7E crc16的4个字节
		bbRealMsg=ByteBuffer.allocate(iMsgSize-4);
		bbRealMsg.put(abyMsg,3,iMsgSize-4);
		bbRealMsg.flip();

		//高字节+低字节
		iCrc16=BaseCommonFunc.byte2Int(abyMsg[1])*256+BaseCommonFunc.byte2Int(abyMsg[2]);
		int iCheckCrc16=Crc.crc16(bbRealMsg);

		if(iCheckCrc16==iCrc16)
		{
			bValid=true;
		}
		return bValid;
	}
}
