/*
 * Wraps one Netty channel together with its remote address captured at construction, the
 * NettyInstance linked to it, and methods to write to or close the channel.
 */
package com.miraria.netty.client;

import com.miraria.basetask.task.BaseTaskMgr;
import com.miraria.basetask.task.IBaseTask;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.InetSocketAddress;

public final class NettySocket
{
	private Channel			m_channel;
	private String			m_sClientIp;
	private int				m_iClientPort;
	private NettyInstance	m_oNettyInstance;

	/**
	 * Reads remoteAddress once, so the IP and port stay available after the channel closes; the
	 * cast requires an InetSocketAddress.
	 */
	public NettySocket(Channel _channel)
	{
		m_channel = _channel;
		InetSocketAddress isaClient = (InetSocketAddress) _channel.remoteAddress();
		m_sClientIp = isaClient.getAddress().getHostAddress();
		m_iClientPort = isaClient.getPort();
		m_oNettyInstance = null;
	}

	public Channel getChannel()
	{
		return m_channel;
	}

	public String getClientIp()
	{
		return m_sClientIp;
	}

	public int getClientPort()
	{
		return m_iClientPort;
	}

	public void setNettyInstance(NettyInstance _oNettyInstance)
	{
		m_oNettyInstance = _oNettyInstance;
	}

	public NettyInstance getNettyInstance()
	{
		return m_oNettyInstance;
	}

	public void send(ByteBuf _bbPacket)
	{
		// writeAndFlush takes over the buffer, so the caller must not release or reuse it
		// afterwards.
		m_channel.writeAndFlush(_bbPacket);
	}

	public void send(byte[] _abyPacket)
	{
		// copiedBuffer copies the array, so the caller may reuse it as soon as this returns.
		ByteBuf bbPacket = Unpooled.copiedBuffer(_abyPacket);
		m_channel.writeAndFlush(bbPacket);
	}

	public void disconnect()
	{
		m_channel.close();
	}

	public void disconnectCallback(final IBaseTask _oTask)
	{
		ChannelFuture future = m_channel.close();
		future.addListener(new ChannelFutureListener()
		{
			@Override
			public void operationComplete(ChannelFuture _future) throws Exception
			{
				// The listener runs once the close completes, whether it succeeded or failed, and
				// then queues the task on BaseTaskMgr.
				BaseTaskMgr.getInstance().pushTask(_oTask);
			}
		});
	}
}
