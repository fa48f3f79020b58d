/*
 * A watchdog thread for the video stream. Once a second it asks NettySocketMgr whether video has
 * been initialised and whether view bytes are pending. When the null-view count reaches
 * NULL_VIEW_MAX, it reconnects to the stored address and starts a new 0x5205 request for the
 * stored device and channel. setViewChannel retargets a running watchdog. It and reconnect share
 * the object's monitor, so a reconnect always reads one consistent address and channel set.
 */
package com.miraria.common;

import com.miraria.VideoAPI;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.task.Client_5205_RunnableTask;

/**
 * 断线重连检测：每秒检查一次，连续5次没有收到视频则重新连接并重新请求视频
 */
public class No2ConnectionThread extends Thread
{
	private static final int	NULL_VIEW_MAX	= 5;
	private String				m_sIp;
	private int					m_iPort;
	private String				m_sDeviceId;
	private int					m_iViewChannel;

	public No2ConnectionThread(String _sIp, int _iPort, String _sDeviceId, int _iViewChannel)
	{
		m_sIp = _sIp;
		m_iPort = _iPort;
		m_sDeviceId = _sDeviceId;
		m_iViewChannel = _iViewChannel;
	}

	/**
	 * The fields are not volatile, so this shared monitor with reconnect is also what makes new
	 * values visible to the watchdog thread.
	 */
	public synchronized void setViewChannel(String _sIp, int _iPort, String _sDeviceId, int _iViewChannel)
	{
		m_sIp = _sIp;
		m_iPort = _iPort;
		m_sDeviceId = _sDeviceId;
		m_iViewChannel = _iViewChannel;
	}

	@Override
	public void run()
	{
		try
		{
			while (!this.isInterrupted())
			{
				// Sleeping comes first, so the first check is one second after start. An interrupt
				// during the sleep throws and leaves the loop through the catch.
				sleep(1000);
				if (!NettySocketMgr.getInstance().getInitVideo())
				{
					continue;
				}
				// While bytes are pending, setNullViewNum() is called and no reconnect happens on
				// this tick.
				if (NettySocketMgr.getInstance().getNumNoGenViewBytes() != 0)
				{
					NettySocketMgr.getInstance().setNullViewNum();
					continue;
				}
				int iNullViewNum = NettySocketMgr.getInstance().getNullViewNum();
				if (iNullViewNum >= NULL_VIEW_MAX)
				{
					NettySocketMgr.getInstance().setNullViewNum();
					reconnect();
				}
			}
		}
		catch (InterruptedException e)
		{
			System.out.println("[No2ConnectionThread.run]exit");
		}
	}

	private synchronized void reconnect()
	{
		System.out.println("[No2ConnectionThread.reconnect]" + m_sIp + ":" + m_iPort + " deviceId " + m_sDeviceId + " channel " + m_iViewChannel);
		// The connection is opened first; only then does a new Client_5205_RunnableTask thread
		// request the channel again.
		VideoAPI.startConnect(m_sIp, m_iPort);
		new Client_5205_RunnableTask(m_sDeviceId, m_iViewChannel).start();
	}
}
