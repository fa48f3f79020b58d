/*
 * Base for per-connection logic: it holds an optional link to a NettySocket and forwards address
 * lookups, sends and closes to it, while subclasses supply the connect, receive and disconnect
 * callbacks.
 */
package com.miraria.netty.client;

import com.miraria.basetask.task.IBaseTask;

import io.netty.buffer.ByteBuf;

public abstract class NettyInstance
{
	private NettySocket	m_oNettySocket	= null;

	public void setNettySocket(NettySocket _oNettySocket)
	{
		m_oNettySocket = _oNettySocket;
	}

	public NettySocket getNettySocket()
	{
		return m_oNettySocket;
	}

	public String getIpPort()
	{
		StringBuilder sbIpPort = new StringBuilder();
		if (m_oNettySocket != null)
		{
			sbIpPort.append("[");
			sbIpPort.append(m_oNettySocket.getClientIp());
			sbIpPort.append(":");
			sbIpPort.append(m_oNettySocket.getClientPort());
			sbIpPort.append("]");
		}
		else
		{
			sbIpPort.append("[0.0.0.0:0]");
		}

		return sbIpPort.toString();
	}

	public String getClientIp()
	{
		String sClientIp = "0.0.0.0";
		if (m_oNettySocket != null)
		{
			sClientIp = m_oNettySocket.getClientIp();
		}

		return sClientIp;
	}

	public int getClientPort()
	{
		int iClientPort = 0;
		if (m_oNettySocket != null)
		{
			iClientPort = m_oNettySocket.getClientPort();
		}

		return iClientPort;
	}

	/**
	 * Both send overloads silently drop the packet when no socket is linked.
	 */
	public void send(ByteBuf _bbPacket)
	{
		if (m_oNettySocket != null)
		{
			m_oNettySocket.send(_bbPacket);
		}
	}

	public void send(byte[] _abyPacket)
	{
		if (m_oNettySocket != null)
		{
			m_oNettySocket.send(_abyPacket);
		}
	}

	/**
	 * Unlike send, disconnect and disconnectCallback require a linked socket; on an unlinked
	 * instance they throw NullPointerException.
	 */
	public void disconnect()
	{
		m_oNettySocket.disconnect();
	}

	public void disconnectCallback(IBaseTask _oTask)
	{
		m_oNettySocket.disconnectCallback(_oTask);
	}

	/**
	 * 连接成功后调用
	 */
	public abstract void onConnect();

	/**
	 * 当收到数据包时调用
	 * 
	 * @param _bbPacket
	 *            数据包
	 */
	public abstract void onReceivePacket(ByteBuf _bbPacket);

	/**
	 * 当连接断开时调用
	 */
	public abstract void onDisconnect();
}
