/*
 * Builds the pipeline for each new client channel in order: an idle-state handler that fires after
 * 30 seconds without reads or without writes, then the frame decoder, then PressureClientHandler,
 * which receives the host and port given to the constructor.
 */
package com.miraria.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

public class NettyClientInitializer extends ChannelInitializer<Channel> {
	
	private final String 					host;
	private final int 						port;
	public NettyClientInitializer(String _host, int _port)
	{
		this.host = _host;
		this.port = _port;
	}
	
	@Override
	protected void initChannel(Channel channel)
			throws Exception
	{
		ChannelPipeline pipeline = channel.pipeline();
		
		pipeline.addLast("heartbeat", new IdleStateHandler(30, 30, 0, TimeUnit.SECONDS)); //设置接收（读）30秒
		// The decoder must come before the handler, so that the handler receives whole frames
		// instead of arbitrary chunks of the byte stream.
		pipeline.addLast("decoder", new NettyPacketDecoder());
		pipeline.addLast("handler", new PressureClientHandler(host, port));
	}
}
