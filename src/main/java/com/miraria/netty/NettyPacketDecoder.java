/*
 * Cuts the inbound byte stream into whole frames. At the reader index it looks for either a
 * one-byte PROTOCOL_HEADER or a two-byte BYTE_5504 header. For either header it reads a 12-bit
 * payload length, waits until the full frame has arrived, copies the frame into a new buffer, and
 * then advances and marks the reader index. Any other byte is skipped, one per call.
 */
package com.miraria.netty;

import com.miraria.common.BaseCommonConstant;
import com.miraria.common.BaseCommonFunc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Splits the stream into frames by the start byte 0x7e or the start word 0x5504; a byte that starts
 * neither is skipped.
 */
public class NettyPacketDecoder extends ByteToMessageDecoder{

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in,
			List<Object> out) throws Exception {
		int iReadableBytes	= in.readableBytes();
		if (iReadableBytes > 0)
		{
			int iIndex		= 0;
			int iReaderIndex= in.readerIndex();
			int iStartFlagView	= in.getUnsignedShort(iIndex + iReaderIndex);
			int iStartFlag		= BaseCommonFunc.byte2Int(in.getByte(iIndex + iReaderIndex));
			if (iStartFlag == BaseCommonConstant.PROTOCOL_HEADER) // ~ 站桩消息
			{
				if (iReadableBytes < BaseCommonConstant.PROTOCOL_HEADER_SIZE) // 不足消息头数据
					return ;
				
				// For this header, the length field is the unsigned short at offset 9, and only
				// its low 12 bits count.
				int iFlagLen				= in.getUnsignedShort(iIndex + 9 + iReaderIndex);
				int iPayloadLen				= iFlagLen & 0xFFF;
				
				// The frame is 12 bytes plus the payload; for example, a payload of 20 gives a
				// 32-byte frame.
				int iPacketLen				= iIndex + 2 + 10 + iPayloadLen;
	
				if (iPacketLen > iReadableBytes)
				{
					// Returns the reader to the mark set after the last frame or skipped byte.
					in.resetReaderIndex();
					return ;
				}
				
				ByteBuf bbPacket			= Unpooled.buffer(iPacketLen);
				in.getBytes(iIndex + iReaderIndex, bbPacket, iPacketLen);
				
				out.add(bbPacket);
				// Moving the reader index past the frame tells ByteToMessageDecoder that bytes
				// were consumed, so it calls decode again for any remaining data.
				in.readerIndex(iIndex + iPacketLen + iReaderIndex);
				in.markReaderIndex();
			}
			else if (iStartFlagView == BaseCommonConstant.BYTE_5504) // 国标消息头
			{
				if (iReadableBytes < BaseCommonConstant.VIEW_HEADER_SIZE) // 不足消息头数据
					return ;
				
				int iFlagLen				= in.getUnsignedShort(iIndex + 2 + iReaderIndex);
				int iPayloadLen				= iFlagLen & 0xFFF;
				
				int iPacketLen				= iIndex + BaseCommonConstant.VIEW_HEADER_SIZE + iPayloadLen;
				
				if (iPacketLen > iReadableBytes)
					return ;
				
				ByteBuf bbPacket			= Unpooled.buffer(iPacketLen);
				in.getBytes(iIndex + iReaderIndex, bbPacket, iPacketLen);
				
				out.add(bbPacket);
				in.readerIndex(iIndex + iPacketLen + iReaderIndex);
				in.markReaderIndex();
			}
			else if (iReadableBytes > 1 || iStartFlag != BaseCommonConstant.BYTE_5504 >> 8) // 非消息头字节, 跳过
			{
				in.skipBytes(1);
				in.markReaderIndex();
			}
		}
	}

}
