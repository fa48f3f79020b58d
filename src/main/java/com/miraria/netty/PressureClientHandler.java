/*
 * Connects Netty channel events to per-connection objects kept in NettySocketMgr. On activation it
 * wraps the channel in a NettySocket, registers it by channel and links it both ways with a new
 * ClientInstance. Each read looks the pair up by channel and passes the bytes to the instance.
 * channelInactive and a reader-idle timeout tear the pair down: the shared video counter is reset,
 * the temp video list is drained, the instance is disconnected, and the links and map entry are
 * removed. An exception closes the channel, which reaches the same teardown through
 * channelInactive.
 */
package com.miraria.netty;

import com.miraria.common.BaseCommonFunc;
import com.miraria.netty.client.ClientInstance;
import com.miraria.netty.client.NettyInstance;
import com.miraria.netty.client.NettySocket;
import com.miraria.netty.client.NettySocketMgr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sharable lets one instance serve many pipelines; in that case each lock serializes its own
 * callback across all of them, while different callbacks can still overlap.
 */
@ChannelHandler.Sharable
public class PressureClientHandler extends SimpleChannelInboundHandler<ByteBuf> 
{
    private final String host;
    private final int port;
    // 加解锁
    private ReentrantLock m_channelActivelock = new ReentrantLock();
    // 加解锁
    private ReentrantLock m_channelRead0lock = new ReentrantLock();
    // 加解锁
    private ReentrantLock m_userEventTriggeredLock = new ReentrantLock();
    // 加解锁
    private ReentrantLock m_channelInactive = new ReentrantLock();

    public PressureClientHandler(String _host, int _port) 
    {
        this.host = _host;
        this.port = _port;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) 
    {
    	try
    	{
    		m_channelActivelock.lock();
    		// The socket is registered before the instance exists, and setNettyInstance runs only
    		// after onConnect, so during onConnect the socket's getNettyInstance still returns
    		// null.
    		NettySocket oNettySocket = new NettySocket(ctx.channel());
    		NettySocketMgr.getInstance().addNettySocket(ctx.channel(), oNettySocket);
    		ClientInstance oNettyInstance = new ClientInstance();
    		oNettyInstance.setNettySocket(oNettySocket);
    		oNettyInstance.onConnect();
    		oNettySocket.setNettyInstance(oNettyInstance);
    		InetSocketAddress isaClient = (InetSocketAddress)ctx.channel().remoteAddress();
    		System.out.println("[PressureClientHandler.channelActive]" + "ip:port=  " + isaClient.getAddress().getHostAddress() + ":" + isaClient.getPort() + "] "
    		+ " now time string  " + BaseCommonFunc.getNowTimeString());
    	}
    	catch(Exception e)
    	{
    		
    	}
    	finally
    	{
    		m_channelActivelock.unlock();
    	}
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, ByteBuf _bbfMessage) 
    {
    	try 
    	{
    		m_channelRead0lock.lock();
    		// SimpleChannelInboundHandler releases _bbfMessage after this method returns, so
    		// onReceivePacket must copy whatever it keeps; a read for a channel with no registered
    		// socket or no linked instance is dropped.
    		NettySocket oNettySocket = NettySocketMgr.getInstance().getNettySocket(ctx.channel());
    		if (oNettySocket != null) 
    		{
    			NettyInstance oNettyInstance = oNettySocket.getNettyInstance();
    			if (oNettyInstance != null) 
    			{
    				oNettyInstance.onReceivePacket(_bbfMessage);
    			}
    		}
    	} 
    	catch (Exception e) 
    	{
    		System.out.println("[PressureClientHandler.channelRead0]Error:" + e.getMessage());
    	}
    	finally
    	{
    		m_channelRead0lock.unlock();
    	}
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    	try
    	{
    		m_channelInactive.lock();
    		// Resets the shared video counter to zero and drains the temp video list; the
    		// concatenated bytes returned by getAllViewTemp are discarded.
    		NettySocketMgr.getInstance().setNumViewBytes();
    		NettySocketMgr.getInstance().getAllViewTemp();
    		NettySocket oNettySocket = NettySocketMgr.getInstance().getNettySocket(ctx.channel());
    		if (oNettySocket != null) 
    		{
    			NettyInstance oNettyInstance = oNettySocket.getNettyInstance();
    			if (oNettyInstance != null) 
    			{
    				InetSocketAddress isaClient = (InetSocketAddress)ctx.channel().remoteAddress();
    				System.out.println("[PressureClientHandler.channelInactive]" + "ip:port=  " + isaClient.getAddress().getHostAddress() + ":" + isaClient.getPort() + "] "
    				+ " now time string  " + BaseCommonFunc.getNowTimeString()); 
    				// onDisconnect must run while the instance still holds its socket, because
    				// ClientInstance.onDisconnect calls disconnect, which dereferences the socket
    				// with no null check; only then are both links cleared and the map entry
    				// removed.
    				oNettyInstance.onDisconnect();
    				oNettyInstance.setNettySocket(null);
    			}
    			oNettySocket.setNettyInstance(null);
    			NettySocketMgr.getInstance().removeNettySocket(ctx.channel());
    		}
    	}
		catch (Exception e)
		{
			System.out.println("[PressureClientHandler.channelInactive ]退出错误:   " + e.getMessage());
		}
		finally
		{
			m_channelInactive.unlock();
		}
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) 
    {
    	NettySocketMgr.getInstance().setNumViewBytes();
        NettySocketMgr.getInstance().getAllViewTemp();
        InetSocketAddress isaClient = (InetSocketAddress)ctx.channel().remoteAddress();
		System.out.println("[PressureClientHandler.exceptionCaught][" + isaClient.getAddress().getHostAddress() + ":" + isaClient.getPort() + "]");
        ctx.close();
    }
    
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception
    {
    	try 
    	{
    		m_userEventTriggeredLock.lock();
        	// Only READER_IDLE events from an IdleStateHandler are acted on; writer-idle, all-idle
        	// and any other user event fall through and are not passed to the next handler.
        	if (evt instanceof IdleStateEvent) {
        		IdleStateEvent event = (IdleStateEvent) evt;
        		if(event.state() == IdleState.READER_IDLE){ 
        			NettySocketMgr.getInstance().setNumViewBytes();
        	        NettySocketMgr.getInstance().getAllViewTemp();
        			NettySocket oNettySocket = NettySocketMgr.getInstance().getNettySocket(ctx.channel());
        			if (oNettySocket != null) {
        				NettyInstance oNettyInstance = oNettySocket.getNettyInstance();
        				if (oNettyInstance != null) {
        					InetSocketAddress isaClient = (InetSocketAddress)ctx.channel().remoteAddress();
        					System.out.println("[PressureClientHandler.userEventTriggered][" + isaClient.getAddress().getHostAddress() + ":" + isaClient.getPort() + "]");
        					// onDisconnect closes the channel, so the later channelInactive finds
        					// no map entry and only resets the counter and drains the temp list
        					// again.
        					oNettyInstance.onDisconnect();
        					oNettyInstance.setNettySocket(null);
        				}
        				oNettySocket.setNettyInstance(null);
        				NettySocketMgr.getInstance().removeNettySocket(ctx.channel());
        			}
        		}
        	}
    	} 
	 	catch (Exception e) 
		{
			System.out.println("[PressureClientHandler.userEventTriggered]Error:" + e.getMessage());
		}
		finally
		{
			m_userEventTriggeredLock.unlock();
		}
    }
}
