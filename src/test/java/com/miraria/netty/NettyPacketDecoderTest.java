/*
 * Feeds bytes through NettyPacketDecoder in an EmbeddedChannel and checks framing of two kinds of
 * frame: 0x7E-delimited ones and length-prefixed 0x55 0x04 ones. Each must come out whole, one
 * frame per read, whether several arrive in one write, one is split across writes, or stray bytes
 * come first.
 */
package com.miraria.netty;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NettyPacketDecoderTest {
	// 0x7E, CRC, BCD serial, code 0x2205, length 5, payload, 0x7E
	private static final byte[] FRAME_7E = { 0x7E, 0x12, 0x34, 0x00, 0x00, 0x00, 0x01, 0x22, 0x05, 0x00, 0x05, 'h', 'e', 'l', 'l', 'o', 0x7E };
	/**
	 * The length 00 03 counts only the bytes after the 4-byte head, so the frame is 7 bytes.
	 */
	private static final byte[] FRAME_5504 = { 0x55, 0x04, 0x00, 0x03, 0x65, 0x01, 0x02 };

	private static byte[] read(EmbeddedChannel _oChannel) {
		// readInbound gives null when no decoded frame is queued. A frame that is returned is
		// reference-counted and owned by the test, hence the release below.
		ByteBuf bbFrame = _oChannel.readInbound();
		if (bbFrame == null) {
			return null;
		}
		byte[] abyFrame = ByteBufUtil.getBytes(bbFrame);
		bbFrame.release();
		return abyFrame;
	}

	@Test
	void twoFramesInOneReadComeOutSeparately() {
		EmbeddedChannel oChannel = new EmbeddedChannel(new NettyPacketDecoder());
		oChannel.writeInbound(Unpooled.wrappedBuffer(FRAME_7E, FRAME_5504));
		assertArrayEquals(FRAME_7E, read(oChannel));
		assertArrayEquals(FRAME_5504, read(oChannel));
		assertNull(read(oChannel));
	}

	@Test
	void frameSplitOverTwoReadsComesOutOnceWhole() {
		EmbeddedChannel oChannel = new EmbeddedChannel(new NettyPacketDecoder());
		// The first write carries all of FRAME_5504 plus FRAME_7E up to 'h','e': the header is
		// complete, but the payload end and the closing 0x7E are missing. Nothing may come out
		// until the last 4 bytes arrive.
		oChannel.writeInbound(Unpooled.wrappedBuffer(FRAME_5504, Arrays.copyOf(FRAME_7E, 13)));
		assertArrayEquals(FRAME_5504, read(oChannel));
		assertNull(read(oChannel));
		oChannel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(FRAME_7E, 13, FRAME_7E.length)));
		assertArrayEquals(FRAME_7E, read(oChannel));
		assertNull(read(oChannel));
	}

	@Test
	void strayBytesBeforeAFrameAreSkipped() {
		EmbeddedChannel oChannel = new EmbeddedChannel(new NettyPacketDecoder());
		// The stray 0x55 is followed by 0x7E, not 0x04, so it must be skipped rather than taken as
		// the start of a 0x5504 frame.
		oChannel.writeInbound(Unpooled.wrappedBuffer(new byte[] { 0x01, 0x55 }, FRAME_7E));
		assertArrayEquals(FRAME_7E, read(oChannel));
		// A lone 0x55 at the end of one read must be kept, because the next read supplies the 0x04
		// that completes its code.
		oChannel.writeInbound(Unpooled.buffer(16).writeByte(0x55));
		oChannel.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(FRAME_5504, 1, FRAME_5504.length)));
		assertArrayEquals(FRAME_5504, read(oChannel));
		assertNull(read(oChannel));
	}
}
