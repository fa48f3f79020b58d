/*
 * Drains NAL units from NettySocketMgr.removeViewBytesFile() into a file. It polls every 10 ms
 * while none is waiting and stops when interrupted or when a write fails.
 */
package com.miraria.common;

import com.miraria.netty.client.NettySocketMgr;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把接收到的视频NAL单元（带00 00 00 01起始码）依次写入工作目录下的video.h264
 */
public class SaveFileThread extends Thread
{
	private static final String	VIDEO_FILE_NAME	= "video.h264";

	@Override
	public void run()
	{
		// With append false, an existing file is truncated at start. The relative name resolves
		// against the working directory, and try-with-resources closes the file on every exit
		// path.
		try (FileOutputStream fosVideo = new FileOutputStream(VIDEO_FILE_NAME, false))
		{
			while (!this.isInterrupted())
			{
				byte[] byView = NettySocketMgr.getInstance().removeViewBytesFile();
				if (byView != null)
				{
					fosVideo.write(byView);
					fosVideo.flush();
				}
				else
				{
					sleep(10);
				}
			}
		}
		catch (IOException e)
		{
			System.out.println("[SaveFileThread.run]保存视频文件出错  " + e.getMessage());
		}
		catch (InterruptedException e)
		{
			System.out.println("[SaveFileThread.run]exit");
		}
	}
}
