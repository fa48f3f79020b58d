/*
 * Stand-in for the video platform, which can't be had here: a small control server and media
 * server on 127.0.0.1 for running and testing the client. It is not the platform itself.
 *
 * Run with the JDK's source launcher:
 *   java stubs/VideoPlatformStub.java CONTROL_PORT MEDIA_PORT DEVICE_ID CH0.h264 [CH1.h264 ...]
 * File N serves channel N. A port of 0 takes a free port; the ports in use are printed first.
 *
 * Control port: escaped 0x5205 requests in, one 0x2205 answer each (client_ssrc, mediaserver_ip,
 * mediaserver_client_port, or errorInfo). Media port: the 0x5501 SSRC frame in, then the channel's
 * H.264 stream as 0x5504 RTP frames (single NAL units and FU-A fragments), then the connection closes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two loopback servers run side by side: each accept loop has its own thread and each connection
 * gets a further thread, so main returns at once while those threads keep the process alive. A
 * control request that passes the code, CRC16, length, device and channel checks takes the next
 * value of the shared atomic SSRC counter and records that SSRC with its channel in a concurrent
 * map. The media server looks up the SSRC from a connection's 8-byte opening frame in that map, so
 * it serves a connection only after a successful control answer in the same run. Entries are never
 * removed, so one SSRC can be used for repeated media connections.
 */
public class VideoPlatformStub {
	private static final int MAX_RTP_PAYLOAD = 1400;
	private static final int RTP_HEADER_SIZE = 12;

	private final String m_sDeviceId;
	private final List<Path> m_lstChannelFile = new ArrayList<>();
	private final Map<Integer, Integer> m_hmSsrc2Channel = new ConcurrentHashMap<>();
	private final AtomicInteger m_iSsrc = new AtomicInteger((int) (System.nanoTime() & 0xFFFF) * 1000);
	private int m_iMediaPort;

	private VideoPlatformStub(String _sDeviceId) {
		m_sDeviceId = _sDeviceId;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: java stubs/VideoPlatformStub.java CONTROL_PORT MEDIA_PORT DEVICE_ID CH0.h264 [CH1.h264 ...]");
			System.exit(2);
		}
		VideoPlatformStub oStub = new VideoPlatformStub(args[2]);
		for (int i = 3; i < args.length; i++) {
			oStub.m_lstChannelFile.add(Path.of(args[i]));
		}
		InetAddress oLoopback = InetAddress.getLoopbackAddress();
		ServerSocket oControl = new ServerSocket(Integer.parseInt(args[0]), 50, oLoopback);
		ServerSocket oMedia = new ServerSocket(Integer.parseInt(args[1]), 50, oLoopback);
		oStub.m_iMediaPort = oMedia.getLocalPort();
		System.out.println("[VideoPlatformStub] control port " + oControl.getLocalPort() + " media port " + oStub.m_iMediaPort
				+ " device " + oStub.m_sDeviceId + " channels " + oStub.m_lstChannelFile.size());
		acceptLoop(oMedia, oStub::serveMedia);
		acceptLoop(oControl, oStub::serveControl);
	}

	private interface Connection {
		void serve(Socket _oSocket) throws IOException;
	}

	private static void acceptLoop(ServerSocket _oServer, Connection _oConnection) {
		new Thread(() -> {
			while (true) {
				try {
					Socket oSocket = _oServer.accept();
					new Thread(() -> {
						try (oSocket) {
							_oConnection.serve(oSocket);
						} catch (IOException e) {
							System.out.println("[VideoPlatformStub] connection ended: " + e.getMessage());
						}
					}).start();
				} catch (IOException e) {
					System.out.println("[VideoPlatformStub] accept failed: " + e.getMessage());
					return;
				}
			}
		}).start();
	}

	// ---------------------------------------------------------------- control server

	private void serveControl(Socket _oSocket) throws IOException {
		InputStream oIn = _oSocket.getInputStream();
		OutputStream oOut = _oSocket.getOutputStream();
		byte[] abyBody;
		while ((abyBody = readEscapedFrame(oIn)) != null) {
			oOut.write(answer(unescape(abyBody)));
			oOut.flush();
		}
	}

	/** Bytes between one 0x7E and the next, still escaped; null at the end of the stream. */
	static byte[] readEscapedFrame(InputStream _oIn) throws IOException {
		int iByte;
		do {
			iByte = _oIn.read();
			if (iByte < 0) {
				return null;
			}
		} while (iByte != 0x7E);
		ByteArrayOutputStream baosBody = new ByteArrayOutputStream();
		while ((iByte = _oIn.read()) != 0x7E) {
			if (iByte < 0) {
				return null;
			}
			baosBody.write(iByte);
		}
		return baosBody.toByteArray();
	}

	static byte[] unescape(byte[] _abyEscaped) {
		ByteArrayOutputStream baosPlain = new ByteArrayOutputStream();
		for (int i = 0; i < _abyEscaped.length; i++) {
			if (_abyEscaped[i] == 0x7D && i + 1 < _abyEscaped.length) {
				i++;
				baosPlain.write(_abyEscaped[i] == 0x02 ? 0x7E : 0x7D);
			} else {
				baosPlain.write(_abyEscaped[i]);
			}
		}
		return baosPlain.toByteArray();
	}

	/** Body of a 0x5205 request: serial (4 ASCII digits), code, length, XML, CRC16. */
	private byte[] answer(byte[] _abyBody) {
		String sSerial = "0";
		String sDevice = "";
		int iChannel = -1;
		String sError = null;
		if (_abyBody.length < 10) {
			sError = "request too short";
		} else {
			sSerial = new String(_abyBody, 0, 4, StandardCharsets.US_ASCII);
			int iCode = u16(_abyBody, 4);
			int iLen = u16(_abyBody, 6);
			int iCrc = u16(_abyBody, _abyBody.length - 2);
			String sXml = new String(_abyBody, 8, _abyBody.length - 10, StandardCharsets.US_ASCII);
			if (iCode != 0x5205) {
				sError = "unknown code " + Integer.toHexString(iCode);
			} else if (crc16(_abyBody, 0, _abyBody.length - 2) != iCrc) {
				sError = "bad CRC16";
			} else if (iLen != sXml.length()) {
				sError = "bad length";
			} else {
				sDevice = attribute(sXml, "deviceid");
				String sChannel = attribute(sXml, "channel");
				iChannel = sChannel.matches("\\d{1,9}") ? Integer.parseInt(sChannel) : -1;
				if (!m_sDeviceId.equals(sDevice)) {
					sError = "device " + sDevice + " not found";
				} else if (iChannel < 0 || iChannel >= m_lstChannelFile.size()) {
					sError = "channel " + sChannel + " not found";
				}
			}
		}
		String sBody;
		if (sError == null) {
			int iSsrc = m_iSsrc.incrementAndGet();
			m_hmSsrc2Channel.put(iSsrc, iChannel);
			sBody = "client_ssrc=\"" + Integer.toUnsignedString(iSsrc) + "\" mediaserver_ip=\"127.0.0.1\" mediaserver_client_port=\""
					+ m_iMediaPort + "\"";
		} else {
			sBody = "errorInfo=\"" + sError + "\"";
		}
		String sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Message Verison=\"1.0\">"
				+ "<IE_HEADER MessageDir=\"CONTROL_TO_CLIENT\" MessageType=\"LIVE_MEDIA_RSP\" request_seq=\"" + sSerial + "\"/>"
				+ "<IE_BODY " + sBody + "/></Message>";
		System.out.println("[VideoPlatformStub] request device " + sDevice + " channel " + iChannel + " -> " + sBody);
		return frame2205(sSerial, sXml.getBytes(StandardCharsets.US_ASCII));
	}

	static String attribute(String _sXml, String _sName) {
		Matcher oMatcher = Pattern.compile("\\s" + _sName + "=\"([^\"]*)\"").matcher(_sXml);
		return oMatcher.find() ? oMatcher.group(1) : "";
	}

	/** 0x7E, CRC16 over serial..payload, 4-byte BCD serial, code, length, payload, 0x7E. */
	static byte[] frame2205(String _sSerial, byte[] _abyPayload) {
		ByteArrayOutputStream baosChecked = new ByteArrayOutputStream();
		String sDigits = _sSerial.replaceAll("\\D", "");
		sDigits = ("00000000" + sDigits).substring(sDigits.length());
		for (int i = 0; i < 8; i += 2) {
			baosChecked.write((sDigits.charAt(i) - '0') << 4 | (sDigits.charAt(i + 1) - '0'));
		}
		writeU16(baosChecked, 0x2205);
		writeU16(baosChecked, _abyPayload.length & 0xFFF);
		baosChecked.writeBytes(_abyPayload);
		byte[] abyChecked = baosChecked.toByteArray();
		ByteArrayOutputStream baosFrame = new ByteArrayOutputStream();
		baosFrame.write(0x7E);
		writeU16(baosFrame, crc16(abyChecked, 0, abyChecked.length));
		baosFrame.writeBytes(abyChecked);
		baosFrame.write(0x7E);
		return baosFrame.toByteArray();
	}

	/** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, no reflection, no final xor. */
	static int crc16(byte[] _abyData, int _iOffset, int _iLen) {
		int iCrc = 0xFFFF;
		for (int i = _iOffset; i < _iOffset + _iLen; i++) {
			iCrc ^= (_abyData[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++) {
				iCrc = (iCrc & 0x8000) != 0 ? (iCrc << 1) ^ 0x1021 : iCrc << 1;
			}
			iCrc &= 0xFFFF;
		}
		return iCrc;
	}

	// ---------------------------------------------------------------- media server

	private void serveMedia(Socket _oSocket) throws IOException {
		DataInputStream oIn = new DataInputStream(_oSocket.getInputStream());
		byte[] abyHead = new byte[8];
		try {
			oIn.readFully(abyHead);
		} catch (EOFException e) {
			return;
		}
		int iSsrc = (abyHead[4] & 0xFF) << 24 | (abyHead[5] & 0xFF) << 16 | (abyHead[6] & 0xFF) << 8 | (abyHead[7] & 0xFF);
		Integer iChannel = m_hmSsrc2Channel.get(iSsrc);
		if (u16(abyHead, 0) != 0x5501 || u16(abyHead, 2) != 4 || iChannel == null) {
			System.out.println("[VideoPlatformStub] media refused ssrc " + Integer.toUnsignedString(iSsrc));
			return;
		}
		List<byte[]> lstNal = splitAnnexB(Files.readAllBytes(m_lstChannelFile.get(iChannel)));
		OutputStream oOut = _oSocket.getOutputStream();
		int iSeq = 0;
		int iTimestamp = 0;
		for (byte[] abyNal : lstNal) {
			if (abyNal.length <= MAX_RTP_PAYLOAD) {
				oOut.write(frame5504(iSeq++, iTimestamp, iSsrc, true, abyNal, 0, abyNal.length, null));
			} else {
				int iFNri = abyNal[0] & 0xE0;
				int iType = abyNal[0] & 0x1F;
				byte[] abyFu = new byte[2];
				abyFu[0] = (byte) (iFNri | 28);
				int iMax = MAX_RTP_PAYLOAD - 2;
				for (int iOffset = 1; iOffset < abyNal.length; iOffset += iMax) {
					int iLen = Math.min(iMax, abyNal.length - iOffset);
					boolean bStart = iOffset == 1;
					boolean bEnd = iOffset + iLen == abyNal.length;
					abyFu[1] = (byte) ((bStart ? 0x80 : 0) | (bEnd ? 0x40 : 0) | iType);
					oOut.write(frame5504(iSeq++, iTimestamp, iSsrc, bEnd, abyNal, iOffset, iLen, abyFu));
				}
			}
			int iNalType = abyNal[0] & 0x1F;
			if (iNalType >= 1 && iNalType <= 5) {
				iTimestamp += 3600;
			}
		}
		oOut.flush();
		System.out.println("[VideoPlatformStub] media channel " + iChannel + " sent " + lstNal.size() + " NAL units");
	}

	/** NAL units of an Annex-B stream, without their 00 00 01 / 00 00 00 01 start codes. */
	static List<byte[]> splitAnnexB(byte[] _abyStream) {
		List<Integer> lstStart = new ArrayList<>();
		List<Integer> lstCodeStart = new ArrayList<>();
		for (int i = 0; i + 2 < _abyStream.length; i++) {
			if (_abyStream[i] == 0 && _abyStream[i + 1] == 0 && _abyStream[i + 2] == 1) {
				lstCodeStart.add(i > 0 && _abyStream[i - 1] == 0 ? i - 1 : i);
				lstStart.add(i + 3);
				i += 2;
			}
		}
		List<byte[]> lstNal = new ArrayList<>();
		for (int i = 0; i < lstStart.size(); i++) {
			int iEnd = i + 1 < lstStart.size() ? lstCodeStart.get(i + 1) : _abyStream.length;
			if (iEnd > lstStart.get(i)) {
				byte[] abyNal = new byte[iEnd - lstStart.get(i)];
				System.arraycopy(_abyStream, lstStart.get(i), abyNal, 0, abyNal.length);
				lstNal.add(abyNal);
			}
		}
		return lstNal;
	}

	/** 55 04, length (low 12 bits), 12-byte RTP header, then the (FU-A) payload. */
	static byte[] frame5504(int _iSeq, int _iTimestamp, int _iSsrc, boolean _bMarker, byte[] _abyData, int _iOffset,
			int _iLen, byte[] _abyFu) {
		int iPayloadLen = RTP_HEADER_SIZE + (_abyFu == null ? 0 : _abyFu.length) + _iLen;
		ByteArrayOutputStream baosFrame = new ByteArrayOutputStream(4 + iPayloadLen);
		writeU16(baosFrame, 0x5504);
		writeU16(baosFrame, iPayloadLen & 0xFFF);
		baosFrame.write(0x80);
		baosFrame.write((_bMarker ? 0x80 : 0) | 96);
		writeU16(baosFrame, _iSeq & 0xFFFF);
		writeU16(baosFrame, _iTimestamp >>> 16);
		writeU16(baosFrame, _iTimestamp & 0xFFFF);
		writeU16(baosFrame, _iSsrc >>> 16);
		writeU16(baosFrame, _iSsrc & 0xFFFF);
		if (_abyFu != null) {
			baosFrame.writeBytes(_abyFu);
		}
		baosFrame.write(_abyData, _iOffset, _iLen);
		return baosFrame.toByteArray();
	}

	static int u16(byte[] _aby, int _iOffset) {
		return (_aby[_iOffset] & 0xFF) << 8 | (_aby[_iOffset + 1] & 0xFF);
	}

	static void writeU16(ByteArrayOutputStream _baos, int _iValue) {
		_baos.write((_iValue >> 8) & 0xFF);
		_baos.write(_iValue & 0xFF);
	}
}
