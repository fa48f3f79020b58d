/*
 * Runs one TCP client in its own thread, on the event loop group passed in. It disables Nagle,
 * uses pooled buffers and NettyClientInitializer for the pipeline, then blocks until the channel
 * closes. The channel is stored in a volatile field so that stopConnect, called from another
 * thread, can close it and let run finish. Run then shuts down the group.
 */
package com.miraria.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

public class NettyPressureClient extends Thread {
	private final String 					host;
	private final int 						port;
	private volatile Channel 				m_channel;
	EventLoopGroup 							group;
	public NettyPressureClient(String _host, int _port, EventLoopGroup _group)
	{
		this.host = _host;
		this.port = _port;
		this.group = _group;		
	}

	@Override
	public void run()
	{
		try
		{
			Bootstrap b = new Bootstrap();
			b.group(group);
			b.channel(NioSocketChannel.class);
			b.remoteAddress(new InetSocketAddress(host, port));
		    //设置流水线
			b.handler(new NettyClientInitializer(host, port));
			b.option(ChannelOption.TCP_NODELAY, true);
			b.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
			// Blocks until the connection succeeds; a failure throws, is printed, and still
			// reaches the group shutdown.
			ChannelFuture f = b.connect().sync();
			
			m_channel								= f.channel();
			f.channel().closeFuture().sync();
		}
		catch(Exception e)
		{
			System.out.println("[NettyPressureClient] Exception " + e.getMessage());
		}
		finally
		{
			try 
			{
				// Shutting down the group also stops every other channel registered on it.
				group.shutdownGracefully().sync();
			} catch (InterruptedException e) 
			{
				System.out.println("[NettyPressureClient]finally InterruptedException " + e.getMessage());
			}
		}
	}

	public void stopConnect()
	{
		// Stays null until the connection succeeds; before that, this method does nothing.
		if (m_channel != null)
			m_channel.close();
	}
}
