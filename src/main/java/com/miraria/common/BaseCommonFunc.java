/*
 * Static helpers for the wire protocol: unsigned byte reading, hex, BCD and ASCII text conversion,
 * big-endian 2- and 4-byte integer encoding, a wrapping serial number shared by all threads, a
 * timestamp string, and 0x7E/0x7D escaping of a whole frame. The serial counter is the only shared
 * state. It is guarded by one lock, so callers on any thread can use it directly. Crc reads bytes
 * through byte2Int.
 */
package com.miraria.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public final class BaseCommonFunc
{
	/**
	 * Last serial number handed out, 0 before the first call. It is read and written only inside
	 * genRtuSerialNo while m_lockRtuSerialNo is held.
	 */
	private static int				m_iRtuSerialNo		= 0;
	// 加解锁
	private static ReentrantLock	m_lockRtuSerialNo	= new ReentrantLock();

	/**
	 * 无符号字节转整数（0~255）
	 */
	public static int byte2Int(byte _by)
	{
		// The mask drops Java's sign extension, so byte 0x80 (-128) becomes 128 and 0xFF becomes
		// 255.
		return _by & 0xFF;
	}

	/**
	 * 字节数组转十六进制字符串（小写，每字节两位，无分隔符）
	 */
	public static String bytesToHexString(byte[] _abySrc)
	{
		StringBuilder sbHex = new StringBuilder();
		for (int i = 0; i < _abySrc.length; i++)
		{
			// Values below 16 give a single hex digit, so a '0' is padded in front: 0x0A gives
			// "a", which becomes "0a". For example {0x0A, 0xFF} gives "0aff", and an empty array
			// gives "".
			String sHex = Integer.toHexString(byte2Int(_abySrc[i]));
			if (sHex.length() < 2)
			{
				sbHex.append('0');
			}
			sbHex.append(sHex);
		}
		return sbHex.toString();
	}

	/**
	 * BCD码转字符串，每字节两位数字，例如 12 34 56 78 转为 "12345678"
	 */
	public static String bcd2StringDeviceAddr(byte[] _abyBcd)
	{
		StringBuilder sbAddr = new StringBuilder();
		for (int i = 0; i < _abyBcd.length; i++)
		{
			// High nibble first, then low nibble, so 0x12 appends "1" and then "2".
			sbAddr.append(byte2Int(_abyBcd[i]) >> 4);
			sbAddr.append(byte2Int(_abyBcd[i]) & 0x0F);
		}
		return sbAddr.toString();
	}

	public static String bytes2AsciiString(byte[] _abySrc)
	{
		// Decodes as US-ASCII, where bytes above 0x7F become the replacement character.
		return new String(_abySrc, StandardCharsets.US_ASCII);
	}

	public static byte[] AsciiString2bytes(String _sSrc)
	{
		// Characters outside ASCII are encoded as '?' by String.getBytes with this charset.
		return _sSrc.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * 整数转2字节（高字节在前）
	 */
	public static byte[] int2Bytes(int _iValue)
	{
		byte[] abyValue = new byte[2];
		// Only the low 16 bits are kept: 300 gives 01 2C, 0x12345 gives 23 45, and -1 gives FF FF.
		abyValue[0] = (byte) ((_iValue >> 8) & 0xFF);
		abyValue[1] = (byte) (_iValue & 0xFF);
		return abyValue;
	}

	/**
	 * 整数转4字节（高字节在前）
	 */
	public static byte[] int2Byte4(int _iValue)
	{
		byte[] abyValue = new byte[4];
		// Big-endian over all 32 bits: 0x01020304 gives 01 02 03 04, and -2 gives FF FF FF FE.
		abyValue[0] = (byte) ((_iValue >> 24) & 0xFF);
		abyValue[1] = (byte) ((_iValue >> 16) & 0xFF);
		abyValue[2] = (byte) ((_iValue >> 8) & 0xFF);
		abyValue[3] = (byte) (_iValue & 0xFF);
		return abyValue;
	}

	/**
	 * 生成流水号，从1到PROTOCOL_RTUSERIALNO_SIZE循环
	 */
	public static int genRtuSerialNo()
	{
		try
		{
			// The lock makes the check, the reset and the increment one step, so two threads never
			// get the same number.
			m_lockRtuSerialNo.lock();
			if (m_iRtuSerialNo >= BaseCommonConstant.PROTOCOL_RTUSERIALNO_SIZE)
			{
				// Reset happens before the increment, so PROTOCOL_RTUSERIALNO_SIZE is the last
				// value returned and 1 follows it. With a size of 3, the calls give 1, 2, 3, 1.
				m_iRtuSerialNo = 0;
			}
			m_iRtuSerialNo++;
			return m_iRtuSerialNo;
		}
		finally
		{
			// The return sits inside the try, so the unlock has to be in finally to run after the
			// value is taken.
			m_lockRtuSerialNo.unlock();
		}
	}

	public static String getNowTimeString()
	{
		// A new SimpleDateFormat is made on each call, so threads never share one;
		// SimpleDateFormat is not thread-safe. It uses the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 转义：首尾的7E保留，中间的7E转为7D 02，7D转为7D 01
	 */
	public static byte[] escape(byte[] _abySrc)
	{
		// Twice the input length covers the worst case, in which every inner byte becomes two.
		ByteArrayOutputStream baosEscape = new ByteArrayOutputStream(_abySrc.length * 2);
		for (int i = 0; i < _abySrc.length; i++)
		{
			byte by = _abySrc[i];
			// The first and last bytes are copied whatever their value, so the caller passes the
			// frame with both 0x7E delimiters already in place. Example: 7E 01 7E 7D 7E gives 7E
			// 01 7D 02 7D 01 7E.
			if (i == 0 || i == _abySrc.length - 1)
			{
				baosEscape.write(by);
			}
			else if (by == BaseCommonConstant.BYTE_7E)
			{
				baosEscape.write(BaseCommonConstant.BYTE_7D);
				baosEscape.write(BaseCommonConstant.BYTE_02);
			}
			else if (by == BaseCommonConstant.BYTE_7D)
			{
				baosEscape.write(BaseCommonConstant.BYTE_7D);
				baosEscape.write(BaseCommonConstant.BYTE_01);
			}
			else
			{
				baosEscape.write(by);
			}
		}
		return baosEscape.toByteArray();
	}
}
