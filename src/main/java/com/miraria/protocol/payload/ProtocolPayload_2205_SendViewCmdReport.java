/*
 * Reads a text payload from a parsed framed message and pulls out three values by searching for
 * their key names. If errorInfo appears anywhere in the text, the values are cleared instead.
 * Reading consumes the message's payload buffer, so a second construction on the same message
 * finds no bytes left.
 */
package com.miraria.protocol.payload;

import com.miraria.common.BaseCommonFunc;
import com.miraria.protocol.IProtocolPayload;
import com.miraria.protocol.ParseProtocolHex;

import java.nio.ByteBuffer;

public class ProtocolPayload_2205_SendViewCmdReport implements
		IProtocolPayload {

	public String client_ssrc;//客户端ssrc
	public String mediaserver_ip;//媒体服务器ip
	public int mediaserver_client_port;//媒体服务器端口
	
	public ProtocolPayload_2205_SendViewCmdReport(ParseProtocolHex _oProtocolMsg) {
		try {
			ByteBuffer bbPayload = _oProtocolMsg.bbPayload;
			
			// Capacity minus position is the unread byte count, since the payload buffer was
			// flipped with its limit at capacity.
			int iSubPayloadSize = bbPayload.capacity() - bbPayload.position();
			byte[] abySubPayload = new byte[iSubPayloadSize];
			bbPayload.get(abySubPayload);
			String s = BaseCommonFunc.bytes2AsciiString(abySubPayload);
			System.out.println(s);
			String sSubPayloadGBK = new String(abySubPayload,"GBK");
			System.out.println("[ProtocolPayload_2205_SendViewCmdReport ] 解析后的部分正文    "+sSubPayloadGBK);
			
			int errorInfo_index = sSubPayloadGBK.indexOf("errorInfo");
			if(errorInfo_index == -1)
			{
				//1、解析出ssrc
				int ssrc_index = sSubPayloadGBK.indexOf("client_ssrc");
				// Each value starts two characters past the end of its key (11 + 2 here) and ends
				// before the next double quote, e.g. client_ssrc="123" gives 123.
				String ssrc_temp = sSubPayloadGBK.substring(ssrc_index + 13);
				int ssrc_indexEnd = ssrc_temp.indexOf("\"");
				client_ssrc = ssrc_temp.substring(0, ssrc_indexEnd);
				System.out.println("[ProtocolPayload_2205_SendViewCmdReport ]client_ssrc    "+client_ssrc);		
				
				//2、解析出ip
				int ip_index = sSubPayloadGBK.indexOf("mediaserver_ip");
				// The key has 14 characters, plus two; the same rule applies.
				String ip_temp = sSubPayloadGBK.substring(ip_index + 16);
				int ip_indexEnd = ip_temp.indexOf("\"");
				mediaserver_ip = ip_temp.substring(0, ip_indexEnd);
				System.out.println("[ProtocolPayload_2205_SendViewCmdReport ]mediaserver_ip    "+mediaserver_ip);		
				
				//3、解析出端口
				int port_index = sSubPayloadGBK.indexOf("mediaserver_client_port");
				// The key has 23 characters, plus two; the text before the quote must be a decimal
				// integer or valueOf throws.
				String port_temp = sSubPayloadGBK.substring(port_index + 25);
				int port_indexEnd = port_temp.indexOf("\"");
				String sPort = port_temp.substring(0, port_indexEnd);
				System.out.println("[ProtocolPayload_2205_SendViewCmdReport ]sPort    "+sPort);
				//更新端口信息
				mediaserver_client_port = Integer.valueOf(sPort);
			}
			else
			{
				client_ssrc = null;
				mediaserver_ip = null;
				mediaserver_client_port = 0;
			}
		} catch (Exception e) {
			// A missing closing quote or a bad port number ends parsing here; fields already set
			// keep their values, and the raw hex is logged.
			System.err.println(" [ProtocolPayload_2205_SendViewCmdReport]解析报文出错    " +e.getMessage()+"    报文：  "+ _oProtocolMsg.sProtocolMessageHex);
		}
	}
	
}
