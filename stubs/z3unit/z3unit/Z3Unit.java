/*
 * Simulates the device end of a framed byte protocol over a socket channel, keeping the settings
 * the app sends and reporting them back through accessors. connect() starts two daemon threads:
 * one reads and parses frames (0xA5 0x5A, then little-endian command and payload length, the
 * payload, and a 16-bit sum of every byte after the two marker bytes), and one repeats the link
 * frame every two seconds until a 0x0081 frame with kind 0 sets mIsLinked. Each parsed frame goes
 * through dispatch, which updates the stored arrays under the object lock, logs the command and
 * then acks it, or for 0x0100 steps through the 58 recovery frames one request at a time. All
 * writes go through send, which holds mWriteLock, keeps at least 25 ms between frames and drops
 * frames while silent or closed.
 */
package z3unit;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Z3 unit, the car-audio DSP the app tunes over its USB accessory link (the real
 * unit can't be had here). It speaks the app's frames and conversation:
 * sends the link-establish frame until the app acks it, acks the app's command frames, keeps what
 * the save and setting frames carry, and answers a recover request with the 58 frames of that
 * state. It sits on one end of a local socket; ShadowZ3UsbManager hands the app the other end.
 */
public class Z3Unit {
	/** Gap between two frames the unit writes, so that each lands in its own read on the app side */
	private static final long GAP_MS = 25;
	/** The link-establish frame is sent again this often until the app acks it */
	private static final long LINK_REPEAT_MS = 2000;
	/** Largest payload the parser takes */
	private static final int MAX_PAYLOAD = 20472;
	/** Number of recovery frames */
	private static final int RECOVER_STEPS = 58;

	private final int mVersion;
	private int mTdState;

	/**
	 * Crossover per memory and CO channel: phaseL, phaseR, gainL and gainR codes, hpf fc, hpf slope,
	 * lpf fc, lpf slope, hpf TD slope, lpf TD slope
	 */
	private final float[][][] mCo = new float[4][4][];
	private final int[][] mTaFd = new int[4][8];
	private final int[][] mTaMute = new int[4][8];
	private final float[][] mGeqPro = new float[8][31];
	/** User equalizer per memory and channel, as saved (user + pro) */
	private final float[][][] mGeqUser = new float[4][8][31];
	/** it_onoff, it_sr, it_vb, it_rc, it_tf, speaker_code, cur_mem, lock_mask, vehicle, td_enable */
	private final int[] mOther = new int[] { 1, 0, 0, 0, 2, 2, 0, 0x0F, 0, 0 };

	/** Command numbers of the frames received, in order */
	private final List<Integer> mLog = new ArrayList<Integer>();
	/** First payload byte (the channel field of a live frame) of the last frame per command number */
	private final Map<Integer, Integer> mLastFirst = new HashMap<Integer, Integer>();
	/** Next recovery step (0..58), -1 when idle */
	private int mStep = -1;

	private final Object mWriteLock = new Object();
	private SocketChannel mChannel;
	private volatile boolean mIsLinked;
	private volatile boolean mIsSilent;
	private long mLastWrite;
	private volatile long mLastRead;

	/**
	 * A unit of version 0 (FD only) or 1 (FD and TD), with no TD data yet, in its default state
	 */
	public Z3Unit(int nVersion) {
		mVersion = nVersion;
		float[][] arrCuts = new float[][] { { 5000, 20000 }, { 125, 5000 }, { 125, 6300 }, { 20, 125 } };
		for (int m = 0; m < 4; m++) {
			for (int c = 0; c < 4; c++) {
				float fLpfSlope = 0 == c ? 0 : -12;
				mCo[m][c] = new float[] { 1, 1, 1, 1, arrCuts[c][0], -12, arrCuts[c][1], fLpfSlope, -12, fLpfSlope };
			}
		}
	}

	/**
	 * The link comes up on this channel: the unit starts reading it and sends the link-establish
	 * frame until it is acked
	 */
	public void connect(SocketChannel channel) {
		close();
		synchronized (mWriteLock) {
			mChannel = channel;
		}
		mIsLinked = false;
		synchronized (this) {
			mStep = -1;
		}
		Thread reader = new Thread("z3unit-read") {
			@Override
			public void run() {
				read(channel);
			}
		};
		reader.setDaemon(true);
		reader.start();
		Thread linker = new Thread("z3unit-link") {
			@Override
			public void run() {
				while (!mIsLinked && channel.isOpen()) {
					send(0x0001, new byte[] { 0, (byte) mVersion, (byte) mTdState, 0, 0 });
					for (long nWait = 0; nWait < LINK_REPEAT_MS && !mIsLinked && channel.isOpen(); nWait += 50) {
						pause(50);
					}
				}
			}
		};
		linker.setDaemon(true);
		linker.start();
	}

	/**
	 * Unplugged: the unit closes its end (the app reads the end of the stream)
	 */
	public void close() {
		synchronized (mWriteLock) {
			if (null != mChannel) {
				try {
					mChannel.close();
				} catch (IOException e) {
					// already gone
				}
				mChannel = null;
			}
		}
	}

	/**
	 * A silent unit stays plugged in but answers nothing (no acks, no recovery frames)
	 */
	public void setSilent(boolean isSilent) {
		mIsSilent = isSilent;
	}

	/** Asks whether the app is still there (link kind 1), as a unit may at any time */
	public void activeCheck() {
		send(0x0001, new byte[] { 1, 0, 0, 0, 0 });
	}

	public boolean isLinked() {
		return mIsLinked;
	}

	/** True while the app sent a frame within the last second */
	public boolean isTalking() {
		return System.currentTimeMillis() - mLastRead < 1000;
	}

	/** Command numbers received so far */
	public synchronized List<Integer> log() {
		return new ArrayList<Integer>(mLog);
	}

	/** First payload byte of the last frame with command nCmd (a live frame's channel), or -1 */
	public synchronized int lastChannel(int nCmd) {
		Integer nFirst = mLastFirst.get(nCmd);
		return null == nFirst ? -1 : nFirst;
	}

	/** The 10 crossover values of memory nMem (1..4) and CO channel nCh (1..4) */
	public synchronized float[] co(int nMem, int nCh) {
		return mCo[nMem - 1][nCh - 1].clone();
	}

	/** TA codes of memory nMem (1..4) */
	public synchronized int[] taCodes(int nMem) {
		return mTaFd[nMem - 1].clone();
	}

	/** User equalizer (user + pro) of memory nMem (1..4), channel nCh (1..8) */
	public synchronized float[] geqUser(int nMem, int nCh) {
		return mGeqUser[nMem - 1][nCh - 1].clone();
	}

	/** The other settings, in OTHER_RECOVER order */
	public synchronized int[] other() {
		return mOther.clone();
	}

	private void read(SocketChannel channel) {
		byte[] arrBuf = new byte[2 * (MAX_PAYLOAD + 8)];
		int nLen = 0;
		try {
			while (true) {
				int nRead = channel.read(ByteBuffer.wrap(arrBuf, nLen, arrBuf.length - nLen));
				if (nRead < 0) {
					break;
				}
				nLen = parse(arrBuf, nLen + nRead);
			}
		} catch (IOException e) {
			// closed
		}
		try {
			channel.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Dispatches every whole valid frame in arrBuf[0, nLen), skipping what is not a frame (the app's
	 * 4-byte debug trailers among it); keeps the rest at the front and returns its length
	 */
	private int parse(byte[] arrBuf, int nLen) {
		int p = 0;
		while (true) {
			while (p + 1 < nLen && !((byte) 0xA5 == arrBuf[p] && 0x5A == arrBuf[p + 1])) {
				p++;
			}
			if (p + 1 >= nLen) {
				// keep a last 0xA5, it may start a frame
				p = (p < nLen && (byte) 0xA5 == arrBuf[p]) ? p : nLen;
				break;
			}
			if (nLen - p < 6) {
				break;
			}
			int nCmd = u16(arrBuf, p + 2);
			int nPay = u16(arrBuf, p + 4);
			if (nPay > MAX_PAYLOAD) {
				p++;
				continue;
			}
			if (nLen - p < nPay + 8) {
				break;
			}
			int nSum = 0;
			for (int i = p + 2; i < p + 6 + nPay; i++) {
				nSum += arrBuf[i] & 0xFF;
			}
			if ((nSum & 0xFFFF) != u16(arrBuf, p + 6 + nPay)) {
				p++;
				continue;
			}
			dispatch(nCmd, ByteBuffer.wrap(Arrays.copyOfRange(arrBuf, p + 6, p + 6 + nPay)).order(ByteOrder.LITTLE_ENDIAN));
			p += nPay + 8;
		}
		System.arraycopy(arrBuf, p, arrBuf, 0, nLen - p);
		return nLen - p;
	}

	private static int u16(byte[] arrBuf, int nPos) {
		return (arrBuf[nPos] & 0xFF) | ((arrBuf[nPos + 1] & 0xFF) << 8);
	}

	/** What a frame changes is kept before the frame shows in the log, and answered after */
	private void dispatch(int nCmd, ByteBuffer pay) {
		mLastRead = System.currentTimeMillis();
		if (0x0081 == nCmd) {
			// link ack (kind 0) or active-check ack (kind 1): no answer
			if (pay.remaining() > 0 && 0 == pay.get(0)) {
				mIsLinked = true;
			}
			record(nCmd, pay);
		} else if (0x0100 == nCmd) {
			record(nCmd, pay);
			recover(pay.remaining() > 0 ? pay.get(0) : 0);
		} else {
			try {
				apply(nCmd, pay);
			} catch (RuntimeException e) {
				// a short payload changes nothing
			}
			record(nCmd, pay);
			send(0x0001, new byte[] { 2, 0, 0, (byte) nCmd, (byte) (nCmd >> 8) });
		}
	}

	private synchronized void record(int nCmd, ByteBuffer pay) {
		mLog.add(nCmd);
		mLastFirst.put(nCmd, pay.remaining() > 0 ? pay.get(0) & 0xFF : -1);
	}

	/**
	 * Keeps what a command frame sets; live frames change nothing
	 */
	private synchronized void apply(int nCmd, ByteBuffer pay) {
		switch (nCmd) {
		case 0x1000:
		case 0x1010: {
			int nKind = pay.get() & 0xFF, nMem = pay.get() & 0xFF, nCh = pay.get() & 0xFF, nG = pay.get() & 0xFF;
			pay.position(8);
			float[] arrGains = new float[31];
			for (int i = 0; i < Math.min(nG, 31); i++) {
				arrGains[i] = pay.getFloat();
			}
			if (nCh < 1 || nCh > 8) {
				break;
			}
			if (0 == nKind) {
				if (nMem >= 1 && nMem <= 4) {
					mGeqUser[nMem - 1][nCh - 1] = arrGains;
				}
			} else {
				mGeqPro[nCh - 1] = arrGains;
				if (2 == nKind) {
					mTdState = 1;
					mOther[9] = 1;
				}
			}
			break;
		}
		case 0x1100:
		case 0x1110: {
			int nMem = pay.get() & 0xFF, nCh = pay.get() & 0xFF;
			pay.position(8);
			float[] arrValues = new float[10];
			for (int i = 0; i < 10; i++) {
				arrValues[i] = pay.getFloat();
			}
			if (nMem >= 1 && nMem <= 4 && nCh >= 1 && nCh <= 4) {
				mCo[nMem - 1][nCh - 1] = arrValues;
			}
			break;
		}
		case 0x1200:
		case 0x1210: {
			int nMem = pay.get() & 0xFF, nChs = pay.get() & 0xFF;
			pay.position(4);
			int[] arrFd = new int[nChs];
			for (int i = 0; i < nChs; i++) {
				arrFd[i] = pay.getInt();
			}
			if (nMem >= 1 && nMem <= 4) {
				for (int i = 0; i < Math.min(nChs, 8); i++) {
					mTaFd[nMem - 1][i] = arrFd[i];
					mTaMute[nMem - 1][i] = pay.getInt(4 + 4 * nChs + 4 * i);
				}
			}
			break;
		}
		case 0x6000:
			if ((pay.get(0) & 0xFF) <= 3) {
				mOther[6] = pay.get(0);
			}
			break;
		case 0x6001:
			mOther[5] = pay.get(0) & 0xFF;
			break;
		case 0x6002:
			mOther[0] = pay.get(0) & 0xFF;
			break;
		case 0x6003:
		case 0x6004:
		case 0x6005:
		case 0x6006:
			mOther[1 + nCmd - 0x6003] = pay.get(0) & 0xFF;
			break;
		case 0x6007:
			mOther[7] = pay.getInt(0) & 0xFF;
			break;
		case 0x6008:
			mOther[8] = pay.get(0) & 0xFF;
			break;
		case 0x6009:
			mOther[9] = pay.get(0) & 0xFF;
			break;
		case 0x600A: {
			int nSrc = pay.get(0) & 0xFF, nDst = pay.get(1) & 0xFF;
			if (nSrc <= 3 && nDst <= 3) {
				for (int c = 0; c < 4; c++) {
					mCo[nDst][c] = mCo[nSrc][c].clone();
				}
				mTaFd[nDst] = mTaFd[nSrc].clone();
				mTaMute[nDst] = mTaMute[nSrc].clone();
				for (int c = 0; c < 8; c++) {
					mGeqUser[nDst][c] = mGeqUser[nSrc][c].clone();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The recover request: 3 starts the 58 frames, 2 asks for the next one, 4 stops
	 */
	private void recover(int nFlag) {
		byte[] arrFrame;
		int nStep;
		synchronized (this) {
			if (4 == nFlag) {
				mStep = -1;
				return;
			}
			if (3 == nFlag) {
				mStep = 0;
			} else if (2 != nFlag || mStep < 0 || mStep >= RECOVER_STEPS) {
				return;
			}
			nStep = mStep++;
			arrFrame = recoverPayload(nStep);
		}
		if (3 == nFlag) {
			// the app marks itself loading only after it has sent the start
			pause(30);
		}
		send(recoverCmd(nStep), arrFrame);
	}

	private static int recoverCmd(int nStep) {
		return nStep < 40 ? 0x0010 : nStep < 56 ? 0x0020 : nStep == 56 ? 0x0030 : 0x0002;
	}

	/**
	 * Payload of recovery step nStep (0..57): pro equalizer ch 1..8, user equalizer mem 1..4 x ch
	 * 1..8, crossover mem 1..4 x ch 1..4, the other settings, time alignment
	 */
	private byte[] recoverPayload(int nStep) {
		ByteBuffer pay;
		if (nStep < 40) {
			boolean isPro = nStep < 8;
			int nMem = isPro ? 0 : (nStep - 8) / 8 + 1;
			int nCh = (isPro ? nStep : (nStep - 8) % 8) + 1;
			float[] arrGains = isPro ? mGeqPro[nCh - 1] : mGeqUser[nMem - 1][nCh - 1];
			pay = payload(4 + 4 * 31).put((byte) (isPro ? 1 : 0)).put((byte) nMem).put((byte) nCh).put((byte) 31);
			for (float fGain : arrGains) {
				pay.putFloat(fGain);
			}
		} else if (nStep < 56) {
			int nMem = (nStep - 40) / 4 + 1;
			int nCh = (nStep - 40) % 4 + 1;
			pay = payload(42).put((byte) nMem).put((byte) nCh);
			for (float fValue : mCo[nMem - 1][nCh - 1]) {
				pay.putFloat(fValue);
			}
		} else if (nStep == 56) {
			pay = payload(10);
			for (int nValue : mOther) {
				pay.put((byte) nValue);
			}
		} else {
			pay = payload(2 + 5 * 32).put((byte) 4).put((byte) 8);
			for (int m = 0; m < 4; m++) {
				for (int c = 0; c < 8; c++) {
					pay.putInt(mTaFd[m][c]);
				}
			}
			for (int m = 0; m < 4; m++) {
				for (int c = 0; c < 8; c++) {
					pay.put((byte) mTaMute[m][c]);
				}
			}
		}
		return pay.array();
	}

	private static ByteBuffer payload(int nLen) {
		return ByteBuffer.allocate(nLen).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Writes one frame in one write, at least GAP_MS after the previous one
	 */
	private void send(int nCmd, byte[] arrPayload) {
		ByteBuffer frame = payload(arrPayload.length + 8);
		frame.put((byte) 0xA5).put((byte) 0x5A).putShort((short) nCmd).putShort((short) arrPayload.length).put(arrPayload);
		int nSum = 0;
		for (int i = 2; i < frame.position(); i++) {
			nSum += frame.get(i) & 0xFF;
		}
		frame.putShort((short) nSum).flip();
		synchronized (mWriteLock) {
			if (mIsSilent || null == mChannel) {
				return;
			}
			pause(mLastWrite + GAP_MS - System.currentTimeMillis());
			try {
				while (frame.hasRemaining()) {
					mChannel.write(frame);
				}
			} catch (IOException e) {
				// the app closed its end
			}
			mLastWrite = System.currentTimeMillis();
		}
	}

	private static void pause(long nMs) {
		if (nMs > 0) {
			try {
				Thread.sleep(nMs);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
