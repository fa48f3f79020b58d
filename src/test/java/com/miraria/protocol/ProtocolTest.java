/*
 * Unit tests across several client classes. They cover 0x5504 RTP payloads turned into Annex-B NAL
 * units (single units and FU-A reassembly), 0x2205 replies parsed into attributes or errorInfo,
 * escaping and CRC of 0x5205 requests, the 0x5501 SSRC frame, the CRC check of a received frame,
 * and error reporting for a truncated frame. Frames are built by hand in the layout
 * VideoPlatformStub sends. NettySocketMgr is a singleton, so fragment state lives beyond a single
 * call.
 */
package com.miraria.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miraria.common.CheckCrc16Hex;
import com.miraria.common.Crc;
import com.miraria.netty.client.ClientInstance;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.protocol.payload.ProtocolPayload_2205_SendViewCmdReport;
import com.miraria.protocol.payload.ProtocolPayload_5504_RecViewCmdReport;
import com.miraria.protocol.writer.Data5205package;
import com.miraria.protocol.writer.Data5501package;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProtocolTest {
	/**
	 * The 4-byte Annex-B start code the client puts before each returned unit.
	 */
	private static final byte[] START_CODE = { 0, 0, 0, 1 };

	private static byte[] concat(byte[]... _aabyPart) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (byte[] aby : _aabyPart) {
			baos.writeBytes(aby);
		}
		return baos.toByteArray();
	}

	private static byte[] bytes(int... _aiByte) {
		byte[] aby = new byte[_aiByte.length];
		for (int i = 0; i < aby.length; i++) {
			aby[i] = (byte) _aiByte[i];
		}
		return aby;
	}

	/** 0x5504 frame: code, length, 12-byte RTP header, RTP payload; decoded as the client does. */
	private static byte[] receive5504(byte[] _abyRtpPayload) {
		// The length counts the RTP header plus the payload: a 3-byte payload gives 15, written 00
		// 0F. bytes() keeps only the low 8 bits of each int.
		int iLen = 12 + _abyRtpPayload.length;
		byte[] abyFrame = concat(bytes(0x55, 0x04, iLen >> 8, iLen), new byte[12], _abyRtpPayload);
		// The RTP header is all zeros here. byView0001 is null while no complete unit is ready.
		return new ProtocolPayload_5504_RecViewCmdReport(new ParseProtocolView(ByteBuffer.wrap(abyFrame))).byView0001;
	}

	/** Frame as ParseProtocolHex reads it: 0x7E, CRC16(serial..payload), BCD serial, code, length, payload, 0x7E. */
	private static byte[] frameHex(int _iCode, String _sPayload) {
		byte[] abyPayload = _sPayload.getBytes(StandardCharsets.US_ASCII);
		// Serial bytes 00 00 12 34 are BCD, which the parser reads as "00001234". Code and length
		// are big-endian, and the CRC covers the serial through the payload, written high byte
		// first after the opening 0x7E.
		byte[] abyChecked = concat(bytes(0x00, 0x00, 0x12, 0x34, _iCode >> 8, _iCode, abyPayload.length >> 8, abyPayload.length), abyPayload);
		int iCrc = Crc.crc16(ByteBuffer.wrap(abyChecked));
		return concat(bytes(0x7E, iCrc >> 8, iCrc), abyChecked, bytes(0x7E));
	}

	@Test
	void rtpPayloadsBecomeAnnexBNalUnits() {
		NettySocketMgr.getInstance().getAllViewTemp();
		// 0x67 & 0x1F is 7, not 28, so the payload is a single unit and comes back as it is with
		// the start code in front.
		assertArrayEquals(concat(START_CODE, bytes(0x67, 0x42, 0x11)), receive5504(bytes(0x67, 0x42, 0x11)));

		// FU-A: indicator 0x1C has NRI 0 and type 28. Header 0x81 is the start bit plus type 1,
		// 0x01 is a middle fragment, and 0x41 is the end bit plus type 1. The result header is
		// (0x1C & 0xE0) | 1 = 0x01, followed by fragment bytes 1, 2, 3, 4 in order.
		assertNull(receive5504(bytes(0x1C, 0x81, 1, 2)));
		assertNull(receive5504(bytes(0x1C, 0x01, 3)));
		assertArrayEquals(concat(START_CODE, bytes(0x01, 1, 2, 3, 4)), receive5504(bytes(0x1C, 0x41, 4)));

		// middle and end with no start before them
		assertNull(receive5504(bytes(0x7C, 0x05, 5)));
		assertNull(receive5504(bytes(0x7C, 0x45, 6)));
		// Orphan middle and end fragments must leave nothing in the view-temp buffer.
		assertEquals(0, NettySocketMgr.getInstance().getViewTempSize());
	}

	@Test
	void replyAttributesOrErrorInfo() {
		ParseProtocolHex oReply = new ParseProtocolHex(ByteBuffer.wrap(frameHex(0x2205,
				"<Message><IE_BODY client_ssrc=\"1234\" mediaserver_ip=\"127.0.0.1\" mediaserver_client_port=\"10001\"/></Message>")));
		assertEquals(0x2205, oReply.iProtocolCode);
		assertEquals("00001234", oReply.sSerialNo);
		ProtocolPayload_2205_SendViewCmdReport oPayload = new ProtocolPayload_2205_SendViewCmdReport(oReply);
		assertEquals("1234", oPayload.client_ssrc);
		assertEquals("127.0.0.1", oPayload.mediaserver_ip);
		assertEquals(10001, oPayload.mediaserver_client_port);

		// When errorInfo is present, every field keeps its default even though client_ssrc="1" is
		// in the body.
		oPayload = new ProtocolPayload_2205_SendViewCmdReport(new ParseProtocolHex(ByteBuffer.wrap(frameHex(0x2205,
				"<Message><IE_BODY errorInfo=\"no device\" client_ssrc=\"1\"/></Message>"))));
		assertNull(oPayload.client_ssrc);
		assertNull(oPayload.mediaserver_ip);
		assertEquals(0, oPayload.mediaserver_client_port);
	}

	@Test
	void liveMediaRequestIsEscapedAndChecked() {
		// In ASCII '~' is 0x7E and '}' is 0x7D, so the XML carries both reserved bytes and
		// escaping is really exercised.
		ByteBuf bbRequest = Data5205package.make5205Data("cam~}7", 3);
		byte[] abyEscaped = ByteBufUtil.getBytes(bbRequest);
		assertEquals(0x7E, abyEscaped[0]);
		assertEquals(0x7E, abyEscaped[abyEscaped.length - 1]);
		ByteArrayOutputStream baosPlain = new ByteArrayOutputStream();
		// Reverses BaseCommonFunc.escape: 7D 02 becomes 7E and 7D 01 becomes 7D, and a bare 0x7E
		// between the delimiters fails.
		for (int i = 1; i < abyEscaped.length - 1; i++) {
			assertTrue(abyEscaped[i] != 0x7E, "unescaped 0x7E at " + i);
			if (abyEscaped[i] == 0x7D) {
				i++;
				assertTrue(abyEscaped[i] == 0x01 || abyEscaped[i] == 0x02, "bad escape at " + i);
				baosPlain.write(abyEscaped[i] == 0x02 ? 0x7E : 0x7D);
			} else {
				baosPlain.write(abyEscaped[i]);
			}
		}
		byte[] abyBody = baosPlain.toByteArray();
		// The request layout differs from the 0x2205 reply: an ASCII 4-digit serial instead of
		// BCD, and the CRC at the end instead of after the opening 0x7E. The XML length is the
		// body minus 10 (4 serial, 2 code, 2 length and 2 CRC bytes).
		String sSerial = new String(abyBody, 0, 4, StandardCharsets.US_ASCII);
		assertTrue(sSerial.matches("\\d{4}"), sSerial);
		assertEquals(0x5205, (abyBody[4] & 0xFF) << 8 | (abyBody[5] & 0xFF));
		int iXmlLen = (abyBody[6] & 0xFF) << 8 | (abyBody[7] & 0xFF);
		assertEquals(abyBody.length - 10, iXmlLen);
		String sXml = new String(abyBody, 8, iXmlLen, StandardCharsets.US_ASCII);
		assertTrue(sXml.contains(" deviceid=\"cam~}7\"") && sXml.contains(" channel=\"3\""), sXml);
		int iCrc = (abyBody[abyBody.length - 2] & 0xFF) << 8 | (abyBody[abyBody.length - 1] & 0xFF);
		assertEquals(Crc.crc16(ByteBuffer.wrap(abyBody, 0, abyBody.length - 2)), iCrc);

		// SSRC 4294967294 is 0xFFFFFFFE as an unsigned 32-bit value, written big-endian after 55
		// 01 and length 00 04. It is larger than Integer.MAX_VALUE.
		assertArrayEquals(bytes(0x55, 0x01, 0x00, 0x04, 0xFF, 0xFF, 0xFF, 0xFE), ByteBufUtil.getBytes(Data5501package.make5501Data("4294967294")));
	}

	@Test
	void crc16CheckOfAReceivedFrame() {
		// The standard CRC-16/CCITT-FALSE check value.
		assertEquals(0x29B1, Crc.crc16(ByteBuffer.wrap("123456789".getBytes(StandardCharsets.US_ASCII))));
		byte[] abyFrame = frameHex(0x2205, "<IE_BODY client_ssrc=\"7\"/>");
		assertTrue(new CheckCrc16Hex().isValidNio(ByteBuffer.wrap(abyFrame)));
		byte[] abyChanged = Arrays.copyOf(abyFrame, abyFrame.length);
		// Index 15 is the fifth payload byte (0x7E at 0, CRC 1–2, serial 3–6, code 7–8, length
		// 9–10). A single flipped bit must fail the check.
		abyChanged[15] ^= 0x01;
		assertFalse(new CheckCrc16Hex().isValidNio(ByteBuffer.wrap(abyChanged)));
	}

	@Test
	void aFrameTooShortToReadIsReported() {
		PrintStream oErr = System.err;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Captures System.err for ClientInstance's message; finally restores it so later output is
		// not swallowed.
		System.setErr(new PrintStream(baos, true));
		try {
			// The head announces only 1 byte, too short for the 12-byte RTP header. The call has
			// no catch around it, so it must report the failure on System.err rather than throw.
			new ClientInstance().onReceivePacket(Unpooled.wrappedBuffer(bytes(0x55, 0x04, 0x00, 0x01, 0x80)));
		} finally {
			System.setErr(oErr);
		}
		assertTrue(baos.toString().contains("[ClientInstance.onReceivePacket]Error:"));
	}
}
