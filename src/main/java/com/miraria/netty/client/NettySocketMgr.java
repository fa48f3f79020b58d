/*
 * Process-wide registry and scratch store. It holds a map from each Channel to its NettySocket, a
 * queue and a list of video byte chunks each guarded by its own lock, and several counters. The
 * handler adds, looks up and removes sockets by channel, while the video store and counters are
 * reset and drained on disconnect, idle timeout and exceptions.
 */
package com.miraria.netty.client;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class NettySocketMgr
{
	private ConcurrentHashMap<Channel, NettySocket>	m_hmNettySocket;

	/**
	 * Holder class: the JVM creates the single instance on the first getInstance call, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class NettySocketMgrHolder
	{
		private static NettySocketMgr	m_instance	= new NettySocketMgr();
	}

	public static NettySocketMgr getInstance()
	{
		return NettySocketMgrHolder.m_instance;
	}

	private NettySocketMgr()
	{
		m_hmNettySocket = new ConcurrentHashMap<Channel, NettySocket>();
	}

	// 加解锁
	private ReentrantLock	m_NettySocketLock		= new ReentrantLock();

	public void addNettySocket(Channel _channel, NettySocket _oNettySocket)
	{
		m_hmNettySocket.put(_channel, _oNettySocket);
	}

	public void removeNettySocket(Channel _channel)
	{
		m_hmNettySocket.remove(_channel);
	}

	public NettySocket getNettySocket(Channel _channel)
	{
		return m_hmNettySocket.get(_channel);
	}

	/**
	 * Returns null rather than an empty list when the map is empty; the lock only serializes
	 * callers of this method, and the iterator may or may not reflect concurrent adds and removes.
	 */
	public LinkedList<NettySocket> getNettySocketList()
	{
		LinkedList<NettySocket> lstNettySocket = null;
		
		try
		{
			m_NettySocketLock.lock();
			
			if (!m_hmNettySocket.isEmpty())
			{
				lstNettySocket = new LinkedList<NettySocket>();
				
				Iterator<Map.Entry<Channel, NettySocket>> iter = m_hmNettySocket.entrySet().iterator();
				while (iter.hasNext()) 
				{
					Map.Entry<Channel, NettySocket> entry = iter.next();
					NettySocket oNettySocket = entry.getValue();
					if (oNettySocket != null && oNettySocket.getChannel() != null)
					{
						lstNettySocket.add(oNettySocket);
					}
					
				}
			}
		}
		finally
		{
			m_NettySocketLock.unlock();
		}

		return lstNettySocket;
	}

	// 透传视频临时数据
	private ConcurrentLinkedQueue<byte[]>	m_lstViewBytesFile		= new ConcurrentLinkedQueue<byte[]>();
	private ReentrantLock					m_lockViewBytesFile		= new ReentrantLock();

	public void addViewBytesFile(byte[] _bys)
	{
		try
		{
			m_lockViewBytesFile.lock();
			m_lstViewBytesFile.add(_bys);
		}
		finally
		{
			m_lockViewBytesFile.unlock();
		}
	}

	public void clearViewBytesFile()
	{
		try
		{
			m_lockViewBytesFile.lock();
			m_lstViewBytesFile.clear();
		}
		finally
		{
			m_lockViewBytesFile.unlock();
		}
	}

	public int getViewBytesFileSize()
	{
		int iSize = 0;
		try
		{
			m_lockViewBytesFile.lock();
			iSize = m_lstViewBytesFile.size();
		}
		finally
		{
			m_lockViewBytesFile.unlock();
		}
		return iSize;
	}

	/**
	 * Returns the oldest chunk, or null when the queue is empty.
	 */
	public byte[] removeViewBytesFile()
	{
		byte[] bys = null;
		try
		{
			m_lockViewBytesFile.lock();
			if (!m_lstViewBytesFile.isEmpty())
			{
				bys = m_lstViewBytesFile.poll();
			}
		}
		finally
		{
			m_lockViewBytesFile.unlock();
		}
		return bys;
	}

	/**
	 * A plain ArrayList; every access goes through m_lockViewBytes.
	 */
	private ArrayList<byte[]>	lstViewBytes	= new ArrayList<byte[]>();
	private ReentrantLock		m_lockViewBytes	= new ReentrantLock();

	public void addVieTemp(byte[] _bys)
	{
		try
		{
			m_lockViewBytes.lock();
			lstViewBytes.add(_bys);
		}
		finally
		{
			m_lockViewBytes.unlock();
		}
	}

	public int getViewTempSize()
	{
		int iSize = 0;
		try
		{
			m_lockViewBytes.lock();
			iSize = lstViewBytes.size();
		}
		finally
		{
			m_lockViewBytes.unlock();
		}
		return iSize;
	}

	/**
	 * Concatenates every chunk in insertion order and empties the list under one lock: chunks of 3
	 * and 5 bytes give an 8-byte array with the second chunk starting at offset 3. Returns null
	 * when the list is empty.
	 */
	public byte[] getAllViewTemp()
	{
		byte[] bys = null;
		int iSize = 0;
		try
		{
			m_lockViewBytes.lock();
			
			iSize = lstViewBytes.size();
			
			if (lstViewBytes != null && iSize > 0)
			{
				// 计算byte大小
				int iViewSize = 0;
				int iSizeCopy = 0;
				for (int i = 0; i < iSize; i++)
				{
					iViewSize += lstViewBytes.get(i).length;
				}
				bys = new byte[iViewSize];
				for (int i = 0; i < iSize; i++)
				{
					byte[] byViewTemp = lstViewBytes.get(i);
					System.arraycopy(byViewTemp, 0, bys, iSizeCopy, byViewTemp.length);
					iSizeCopy += byViewTemp.length;
				}
				lstViewBytes.clear();
			}
			
		}
		finally
		{
			m_lockViewBytes.unlock();
		}
		return bys;
	}

	// 获取最大透传终端数
	private AtomicInteger	iNumViewBytes		= new AtomicInteger(0);

	/**
	 * Increments first and returns the new value, so the first call after a reset returns 1.
	 */
	public int getNumViewBytes()
	{
		return iNumViewBytes.incrementAndGet();
	}

	// 清零
	public void setNumViewBytes()
	{
		// Resets the counter in place; the next getNumViewBytes returns 1.
		iNumViewBytes.set(0);
	}

	// 不增加
	public int getNumNoGenViewBytes()
	{
		return iNumViewBytes.intValue();
	}

	/**
	 * Declared volatile so a flag set on one thread is seen by readers on other threads.
	 */
	private volatile boolean	isInit	= false;

	public void setInitVideo(boolean _isInit)
	{
		isInit = _isInit;
	}

	public boolean getInitVideo()
	{
		return isInit;
	}

	// 获取最大连接数
	private AtomicInteger	iNumConnection		= new AtomicInteger(0);

	public int getNumConnection()
	{
		return iNumConnection.incrementAndGet();
	}

	// 清零
	public void setNumConnection()
	{
		// Replaces the counter with a new one at zero instead of setting it in place; the next
		// getNumConnection returns 1.
		iNumConnection = new AtomicInteger(0);
	}

	// 不增加
	public int getNumNoGenConnection()
	{
		return iNumConnection.intValue();
	}

	private AtomicInteger	iNullViewNum		= new AtomicInteger(0);

	public int getNullViewNum()
	{
		return iNullViewNum.incrementAndGet();
	}

	public void setNullViewNum()
	{
		// Same reset-by-replacement as setNumConnection.
		iNullViewNum = new AtomicInteger(0);
	}

	public int getNoGenNullViewNum()
	{
		return iNullViewNum.intValue();
	}
}
