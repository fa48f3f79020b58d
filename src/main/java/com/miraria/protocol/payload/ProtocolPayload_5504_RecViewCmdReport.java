/*
 * Rebuilds units from a view payload. After the first 12 bytes are skipped, a unit that is not
 * split gets a 00 00 00 01 prefix and is stored at once. Split units are gathered piece by piece
 * in the list kept by NettySocketMgr until the end piece arrives. byView0001 is set only when a
 * unit is complete and stays null otherwise.
 */
package com.miraria.protocol.payload;

import com.miraria.common.BaseCommonFunc;
import com.miraria.netty.client.NettySocketMgr;
import com.miraria.protocol.IProtocolPayload;
import com.miraria.protocol.ParseProtocolView;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class ProtocolPayload_5504_RecViewCmdReport implements
		IProtocolPayload {

	public byte[] byView0001;
	private ReentrantLock receView5504lock = new ReentrantLock();
	
	public ProtocolPayload_5504_RecViewCmdReport(ParseProtocolView _oProtocolMsg) {
		try {
			receView5504lock.lock();
			ByteBuffer bbPayload = _oProtocolMsg.bbPayload;
			int iSubPayloadSize = bbPayload.capacity() - bbPayload.position();
			byte[] byView = new byte[iSubPayloadSize];
			bbPayload.get(byView);//获取到12个字节以上的数据
			// Payloads of 12 bytes or fewer are ignored, leaving byView0001 null.
			if(byView != null && byView.length > 12)
			{
				byte[] byView12 = new byte[byView.length-12];
				System.arraycopy(byView, 12, byView12, 0, byView.length-12);
				int index = byView.length-12;
				// Any first byte with bits 0x1C all set, such as 0x7C, marks a split piece; the
				// 0x80 and 0x40 bits of its second byte pick the first, last or middle piece.
				if((BaseCommonFunc.byte2Int(byView12[0])&0x1C) == 0x1C)
				{
					if(index < 2)
					{
						// A split piece with no second byte leaves byView0001 null; finally still
						// releases the lock.
						return;
					}
					// 0x80 is tested first, so a byte with both 0x80 and 0x40 set counts as a
					// first piece.
					if((BaseCommonFunc.byte2Int(byView12[1])&0x80) == 0x80)
					{
						// The two leading bytes become one rebuilt header, e.g. 100 bytes after
						// the skipped 12 give 99 here, then 103 with the prefix.
						byte[] byViewDesc = new byte[index-1];
						// First piece: the new header byte is byte 0's F and NRI bits with byte 1's
						// low 5 bits, e.g. 0x7C and 0x85 give 0x65, placed after a 00 00 00 01 prefix.
						byViewDesc[0] = (byte) ((BaseCommonFunc.byte2Int(byView12[0])&0xE0)|(BaseCommonFunc.byte2Int(byView12[1])&0x1F));
						System.arraycopy(byView12, 2, byViewDesc, 1, index-2);
						
						byte[] byView0001Temp = new byte[byViewDesc.length+4];
						byView0001Temp[0] = 0x00;
						byView0001Temp[1] = 0x00;
						byView0001Temp[2] = 0x00;
						byView0001Temp[3] = 0x01;
						System.arraycopy(byViewDesc, 0, byView0001Temp, 4, byViewDesc.length);
						
						//先清空部分帧，防止出现不完整的帧
						NettySocketMgr.getInstance().getAllViewTemp();//清空列表
						//添加到缓存列表中
						NettySocketMgr.getInstance().addVieTemp(byView0001Temp);
					}
					else
					{
						if((BaseCommonFunc.byte2Int(byView12[1])&0x40) == 0x40)
						{
							// Later pieces drop both leading bytes and get no prefix, because the
							// first piece already holds it.
							byte[] byViewDesc = new byte[index-2];
							System.arraycopy(byView12, 2, byViewDesc, 0, index-2);
							
							int iSize = NettySocketMgr.getInstance().getViewTempSize();
							if(iSize != 0)
							{
								NettySocketMgr.getInstance().addVieTemp(byViewDesc);
								// The joined list becomes the finished unit, and this call also
								// empties the list.
								byte[] allTemp = NettySocketMgr.getInstance().getAllViewTemp();
								byView0001 = allTemp;
							}
							else//在中间部分开始
							{
								// An end piece that arrives with no first piece stored is dropped.
								NettySocketMgr.getInstance().getAllViewTemp();
							}
						}
						else
						{
							byte[] byViewDesc = new byte[index-2];
							System.arraycopy(byView12, 2, byViewDesc, 0, index-2);
							
							int iSize = NettySocketMgr.getInstance().getViewTempSize();
							if(iSize != 0)
							{
								NettySocketMgr.getInstance().addVieTemp(byViewDesc);
							}
							else//在中间部分开始
							{
								// A middle piece is kept only after a first piece; otherwise the
								// list is emptied and the piece is discarded.
								NettySocketMgr.getInstance().getAllViewTemp();
							}
						}
					}
				}
				else
				{
					// A unit that is not split keeps all its bytes, e.g. 50 bytes become a 54-byte
					// byView0001.
					byte[] byView0001Temp = new byte[index+4];
					byView0001Temp[0] = 0x00;
					byView0001Temp[1] = 0x00;
					byView0001Temp[2] = 0x00;
					byView0001Temp[3] = 0x01;
					System.arraycopy(byView12, 0, byView0001Temp, 4, index);
					
					byView0001 = byView0001Temp;
				}
			}
		} finally {
			receView5504lock.unlock();
		}
	}
}
