/*
 * CRC-16 over a ByteBuffer's remaining bytes, used to build and check frame checksums.
 */
package com.miraria.common;

import java.nio.ByteBuffer;

/**
 * CRC16（CCITT-FALSE）：多项式0x1021，初值0xFFFF，不反转，结果不异或
 */
public class Crc
{
	/**
	 * 计算position到limit之间的字节，不改变position
	 */
	public static int crc16(ByteBuffer _bbfData)
	{
		int iCrc = 0xFFFF;
		for (int i = _bbfData.position(); i < _bbfData.limit(); i++)
		{
			// Each byte is XORed into the high half of the register and then shifted out most
			// significant bit first over eight steps.
			iCrc ^= BaseCommonFunc.byte2Int(_bbfData.get(i)) << 8;
			for (int j = 0; j < 8; j++)
			{
				if ((iCrc & 0x8000) != 0)
				{
					iCrc = (iCrc << 1) ^ 0x1021;
				}
				else
				{
					iCrc = iCrc << 1;
				}
			}
			// The left shifts can carry bits past bit 15, so only 16 bits are kept after each
			// byte. "123456789" gives 0x29B1.
			iCrc &= 0xFFFF;
		}
		return iCrc;
	}
}
