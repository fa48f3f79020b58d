/*
 * Handles each received packet for one connection. It copies the ByteBuf to a byte array and
 * classifies it by its leading bytes. It then parses it into a ParseProtocolView or
 * ParseProtocolHex and dispatches it to the handler that ProtocolHandlerMgr returns for its
 * protocol code, passing itself as the instance. It also keeps a FIFO queue of HTTP ids that
 * callers add and poll.
 */
package com.miraria.netty.client;

import com.miraria.common.BaseCommonConstant;
import com.miraria.common.BaseCommonFunc;
import com.miraria.netty.NettyUtil;
import com.miraria.protocol.IProtocolHandler;
import com.miraria.protocol.IProtocolInstance;
import com.miraria.protocol.ParseProtocolHex;
import com.miraria.protocol.ParseProtocolView;
import com.miraria.protocol.ProtocolHandlerMgr;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class ClientInstance extends NettyInstance implements IProtocolInstance {
	// 加解锁
	private ReentrantLock				m_onReceivePacketLock		= new ReentrantLock();
	private String						m_sDeviceAddr;
	private int							m_iPwd						= 0;
	// 中心地址
	private int							m_iCenterAddr;
	// httpID列表
	private ConcurrentLinkedQueue<String>		m_lstHttpId				= new ConcurrentLinkedQueue<String>();

	public void heartbeat() {

	}

	public String getDeviceAddr() {
		return m_sDeviceAddr;
	}

	@Override
	public void onConnect() {
	}

	@Override
	public void onReceivePacket(ByteBuf _bbPacket) {
		try {
			// Serializes packet handling on this instance; every return path below still releases
			// the lock in finally.
			m_onReceivePacketLock.lock();
			// Layout read here: bytes 6-7 sequence, bytes 8-11 timestamp. A message shorter than
			// 12 bytes makes arraycopy throw; the catch reports it and drops it.
			byte[] bysMessage = NettyUtil.nettyBuf2bytes(_bbPacket);
			int iLen = bysMessage.length;
			// 序号
			byte[] bySEQ = new byte[2];
			System.arraycopy(bysMessage, 6, bySEQ, 0, 2);
			BaseCommonFunc.bytesToHexString(bySEQ);
			// 时间戳
			byte[] byTS = new byte[4];
			System.arraycopy(bysMessage, 8, byTS, 0, 4);
			BaseCommonFunc.bytesToHexString(byTS);
			// 获取协议标志（0x7E）
			// 获取视频数据标志（0x5504）
			int iStartFlagView = BaseCommonFunc.byte2Int(bysMessage[0]) * 256 + BaseCommonFunc.byte2Int(bysMessage[1]);
			int iStartFlag = BaseCommonFunc.byte2Int(bysMessage[0]);
			// 透传视频
			if (BaseCommonConstant.BYTE_5504 == iStartFlagView) {
				// 分配消息, 存储buf
				ByteBuffer message = ByteBuffer.allocate(iLen);
				message.put(bysMessage, 0, iLen);
				// flip sets the limit to iLen and the position to 0, so the parser reads the whole
				// message from the start.
				message.flip();
				ParseProtocolView oParseProtocolView = new ParseProtocolView(message);
				IProtocolHandler oProtocolHandler = ProtocolHandlerMgr.getInstance().getProtocolHandlerHex(oParseProtocolView.iProtocolCode);

				// An unknown protocol code is logged and the packet is dropped.
				if (oProtocolHandler == null) {
					System.err.println("[ClientInstance.onReceivePacket]Get ProtocolHandler Hex for FunctionCode(" + Integer.toHexString(oParseProtocolView.iProtocolCode).toUpperCase() + "H is null");
					return;
				}
				oProtocolHandler.handle(this, oParseProtocolView);
			}
			else if (iStartFlag == BaseCommonConstant.PROTOCOL_HEADER) {
				// 分配消息, 存储buf
				ByteBuffer message = ByteBuffer.allocate(iLen);
				message.put(bysMessage, 0, iLen);
				message.flip();
				ParseProtocolHex oProtocolMsgHex = new ParseProtocolHex(message);
				int iProtocolCode = oProtocolMsgHex.iProtocolCode;
				// Code 0x2205 only gets an extra log line; it is still dispatched like any other
				// code.
				if (iProtocolCode == 0x2205) {
					System.out.println("iProtocolCode == 0x2205");
				}
				IProtocolHandler oProtocolHandler = ProtocolHandlerMgr.getInstance().getProtocolHandlerHex(oProtocolMsgHex.iProtocolCode);

				if (oProtocolHandler != null) {
					oProtocolHandler.handle(this, oProtocolMsgHex);
				}
				else {
					System.err.println("[ClientInstance.onReceivePacket]Get ProtocolHandler Hex for FunctionCode(" + Integer.toHexString(oProtocolMsgHex.iProtocolCode).toUpperCase() + "H is null");
					return;
				}
			}
		}
		catch (Exception e) {
			System.err.println("[ClientInstance.onReceivePacket]Error:" + e.getMessage());
		}
		finally {
			m_onReceivePacketLock.unlock();
		}
	}

	@Override
	public void onDisconnect() {
		// Closes the channel through the linked socket, so the socket link must still be set when
		// this is called.
		disconnect();
	}

	public int getPwd() {
		return m_iPwd;
	}

	public int getCenterAddr() {
		return m_iCenterAddr;
	}

	public void setHttpId(String _sRandomNumTime) {
		m_lstHttpId.add(_sRandomNumTime);
	}

	/**
	 * Returns the oldest id first; an empty queue yields an empty string rather than null.
	 */
	public String getHttpId() {
		String sRandomNumTime = m_lstHttpId.poll();
		if (sRandomNumTime == null) {
			sRandomNumTime = "";
		}
		return sRandomNumTime;
	}

}
