/*
 * Keeps a static first-in-first-out queue of received byte chunks behind a read-write lock and
 * turns them into protocol units. rxbuf_putchar stores a copy of each chunk, and rxbuf_proc drains
 * the queue, lets the native ParamCalc parser cut out one PDU, and dispatches it by command
 * number. init must run before putting or clearing, and deinit drops the queue and the lock
 * together.
 */
package com.brilerel.ztune.usb.buffer;

import android.os.SystemClock;

import com.brilerel.ztune.jni.ParamCalc;
import com.brilerel.ztune.tools.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.sellevia.ZtuneApp.ZTuneApp;

public class Buffer {
	private static final String TAG = "Buffer";

	/**
	 * Each element is a separate copy of one received chunk, with the oldest at index 0.
	 */
	private static List<byte[]> mRxBuf = null;
	private static ReadWriteLock mRxBufLock = null;

	public static void init() {
		if (mRxBuf == null) {
			mRxBuf = new ArrayList<byte[]>();
			mRxBufLock = new ReentrantReadWriteLock();		
		}
	}
	
	public static void deinit() {
		if (mRxBuf != null) {
			mRxBuf.clear();
			mRxBuf = null;
			mRxBufLock = null;
		}
	}

	public static boolean isInit() {
		return (mRxBuf != null);
	}
	
	public static void rxbuf_putchar(byte[] szArray, int nLen) {
		mRxBufLock.writeLock().lock();
		byte[] szData = new byte[nLen];
		System.arraycopy(szArray, 0, szData, 0, nLen);
		mRxBuf.add(szData);
		mRxBufLock.writeLock().unlock();
	}
	
	/**
	 * Returns null when the queue is empty or after deinit, so callers can poll without checking
	 * isInit first.
	 */
	public static byte[] rxbuf_getchar() {
		byte[] szData = null;
		if (mRxBufLock == null) {
			return null;
		}
		mRxBufLock.readLock().lock(); 
		if (mRxBuf == null || mRxBuf.size() <= 0) {
			mRxBufLock.readLock().unlock(); 
			return null;
		}
		szData = mRxBuf.remove(0);
		mRxBufLock.readLock().unlock(); 
		return szData;
	}
	
	public static void rxbuf_clr() {
		mRxBufLock.writeLock().lock();
		mRxBuf.clear();
		mRxBufLock.writeLock().unlock();
	}

	public static void rxbuf_proc(ZTuneApp app, ParamCalc paramCalc, OnDataSendListener sendListener,
			OnDataRecvListener recvListener) {
		byte[] szAuxBuf = null;
		int[] nCmd = new int[1];
		byte[] szPdu = new byte[20480];
		int[] nPduLen = new int[1];

		byte[] szData;
		boolean isFirstGet = true;
		int ret;
		if (paramCalc != null) {
			// The 3-second deadline is set once before the loop, so it limits the whole wait from
			// the call, not the gap between chunks.
			long nTimer = System.currentTimeMillis() + 3000L;
			while (true) {
				byte[] szTemp = rxbuf_getchar();
				if (szTemp != null) {
					isFirstGet = false;
					// The combined data is the prefix kept from a -3 result followed by the new
					// chunk; for example, a 10-byte prefix and a 6-byte chunk give a 16-byte
					// buffer.
					if (szAuxBuf == null) {
						szData = new byte[szTemp.length];
						System.arraycopy(szTemp, 0, szData, 0, szTemp.length);
					} else {
						szData = new byte[szAuxBuf.length + szTemp.length];
						System.arraycopy(szAuxBuf, 0, szData, 0, szAuxBuf.length);
						System.arraycopy(szTemp, 0, szData, szAuxBuf.length, szTemp.length);
					}
					ret = paramCalc.ZTunePduGet(szData, szData.length, nCmd, szPdu, nPduLen);
					// A result of 0 means a PDU and its command were written out. -1 drops this
					// combined buffer without changing the kept prefix, -2 abandons the call, and
					// -3 keeps everything for the next chunk. Any other code also leaves the loop,
					// so the dispatch below still runs.
					if (ret == 0) {
						break;
					} else if (ret == -1) {
						continue;
					} else if (ret == -2) {
						return;
					} else if (ret == -3) { // keep the data and prepend it to the next chunk
						szAuxBuf = new byte[szData.length];
						System.arraycopy(szData, 0, szAuxBuf, 0, szData.length);
						continue;
					}
					break;
				} else {
					// If the very first poll finds nothing, the method returns at once instead of
					// waiting.
					if (isFirstGet) {
						return;
					}
					// Once data has begun to arrive, an empty queue is polled every 500 ms until
					// the deadline passes.
					if (nTimer < System.currentTimeMillis()) {
						LogUtil.e(TAG, "recv packet timeout!");
						return;
					}
					SystemClock.sleep(500);
					continue;
				}
			}
			switch (nCmd[0]) {
			case 1:
				proc0001(app, szPdu, nPduLen[0], paramCalc, sendListener, recvListener);
				break;
			default:
				if (recvListener != null) {
					recvListener.onDataRecv(nCmd[0], szPdu, nPduLen[0]);
				}
				break;
			}
		} else {
			LogUtil.e(TAG, "paramCalc == null");
		}
	}
	
	/**
	 * Flag 0 records the peer version and send-TD flag, then replies with a link-establish ack (id
	 * 0). Flag 1 replies with an active-check ack (id 1) and then releases the app's send
	 * semaphore. Flag 2 forwards the PDU to recvListener as command 1, and any other flag is
	 * ignored.
	 */
	private static void proc0001(ZTuneApp app, byte[] szPdu, int nPduLen, ParamCalc paramCalc,
			OnDataSendListener sendListener, OnDataRecvListener recvListener) {
		int[] nFlag = new int[1];
		int[] nZ3Flag = new int[1];
		int[] nSendTdFlag = new int[1];
		byte[] szPacket = new byte[256];
		int nPacketLen;
		paramCalc.LinkEstablishUnpack(szPdu, nPduLen, nFlag, nZ3Flag, nSendTdFlag);
		if (nFlag[0] == 0) {
			LogUtil.v(TAG, "recv link establish packet");
			app.setZ3Ver(nZ3Flag[0]);
			if (nZ3Flag[0] == 0) {
				LogUtil.v(TAG, "old z3 version");
				nPacketLen = paramCalc.LinkEstablishAckPack(0, szPacket);
			} else {
				LogUtil.v(TAG, "new z3 version");
				nPacketLen = paramCalc.LinkEstablishAckPack(1, szPacket);
			}
			LogUtil.v(TAG, "td flag = " + String.valueOf(nSendTdFlag[0]));
			// A native flag of 0 turns TD sending on, so the sense is inverted here.
			app.setSendTdFlag((nSendTdFlag[0] == 0? true : false));
			if (sendListener != null) {
				sendListener.sendAck(szPacket, 0, nPacketLen, 0);
			}
		} else if (nFlag[0] == 1) {
			nPacketLen = paramCalc.ActiveCheckAckPack(szPacket);
			if (sendListener != null) {
				sendListener.sendAck(szPacket, 0, nPacketLen, 1);
			}
			app.releaseSemSend();
		} else if (nFlag[0] == 2) {
			if (recvListener != null) {
				recvListener.onDataRecv(1, szPdu,
						nPduLen);
			}
		}
	}
}
