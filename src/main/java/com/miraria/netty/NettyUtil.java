/*
 * Bridges Netty ByteBufs to byte arrays and to Crc.crc16, both over the readable bytes between the
 * reader and writer indexes.
 */
package com.miraria.netty;

import com.miraria.common.Crc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class NettyUtil
{
	/**
	 * 取出可读字节，不改变读索引
	 */
	public static byte[] nettyBuf2bytes(ByteBuf _bbData)
	{
		return ByteBufUtil.getBytes(_bbData);
	}

	/**
	 * 对可读字节计算CRC16
	 */
	public static int crc16netty(ByteBuf _bbData)
	{
		// Crc.crc16 reads by absolute index, so the ByteBuf's reader index stays where it was.
		return Crc.crc16(_bbData.nioBuffer());
	}
}
