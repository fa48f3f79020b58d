/*
 * Shared constants for config keys, config file paths, protocol frame markers and sizes, and raw
 * byte values used when building or reading frames.
 */
package com.miraria.common;

public final class BaseCommonConstant
{
	//登录配置
	public static String sConfigLogin="configLogin";

	/**
	 * Unlike the file paths below, this and sConfigLogin are not final, so any code can reassign
	 * them at runtime.
	 */
	public static String sConfigIPport="configIPport";

	//配置文件定义
	public static final String BASETASK_PROPERTIES = "./conf/basetask.properties";

	public static final String BASESERVER_PROPERTIES = "./conf/baseserver.properties";

	public static final String LOG_PROPERTIES="./conf/log.properties";

	//协议头起始16位标志
	public static final int PROTOCOL_START_FLAG=0x7E7E;

	public static final int PROTOCOL_START_FLAG_Ascii=0x1;

	public static final int PROTOCOL_REG_SIZE=48;

	//注册包固定密钥
	public static final String  PROTOCOL_REG_KEY="REPLACE_WITH_KEY";

	//协议头末位标志
	public static final byte PROTOCOL_HEADER=(byte)0x7E;

	//协议末位标志
	public static final byte PROTOCOL_TAILER=(byte)0x7E;

	//协议头头标识长度
	public static final byte PROTOCOL_HEADER_SIZE=(byte)11;

	//协议头头视图标识长度
	public static final byte VIEW_HEADER_SIZE=(byte)4;

	//协议头信息区长度
	public static final byte PROTOCOL_HEADER_SIZE_ASCII=(byte)24;

	//协议末位标志长度
	public static final byte PROTOCOL_TAILER_SIZE=(byte)1;

	//协议末位标志长度
	public static final byte PROTOCOL_TAILER_SIZE_ASCII=(byte)5;

	//存储过程payload数据区每条记录size
	public static final int PROTOCOL_PAYLOAD_ITEM_SIZE=4096;

	//存储过程payload数据区每条记录之间的分隔符
	public static final byte PROTOCOL_PAYLOAD_ITEM_SEP=0x0D;

	//认证token size
	public static final int WEB_TOKEN_SIZE=32;

	/**
	 * Exactly twice PROTOCOL_UNPACK_SIZE: 2 × 4145 = 8290.
	 */
	public static final int PROTOCOL_PACK_SIZE=8290;

	public static final int PROTOCOL_UNPACK_SIZE=4145;

	public static final int PROTOCOL_RTUSERIALNO_SIZE=9999;

	public static final int m_iTimerCheckTime=50;

	public static final byte BYTE_7D=(byte)0x7D;

	public static final byte BYTE_01=(byte)0x01;

	public static final byte BYTE_02=(byte)0x02;

	/**
	 * Same value as PROTOCOL_HEADER and PROTOCOL_TAILER, and as each of the two bytes of
	 * PROTOCOL_START_FLAG 0x7E7E.
	 */
	public static final byte BYTE_7E=(byte)0x7E;

	public static final int BYTE_5504=0x5504;

}
