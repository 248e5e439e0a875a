/*
 * A custom Android View that plays a video stream or file and draws each decoded frame scaled to
 * the view's size. play parses the URL and starts one worker thread chosen by its scheme. Each
 * worker sets up the native decoder, feeds it data (H.264 is first cut into NAL units at start
 * codes by MergeBuffer) and decodes into the shared mPixel array, then calls postInvalidate so
 * that onDraw copies mPixel into the bitmap on the UI thread. The isQuit field stops every loop,
 * and the running flags let stopVideo wait for a worker to finish. init must run before play, and
 * the class also handles two-way audio, saving raw packets to a file and running an external build
 * tool.
 */
package norrira.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Worker threads and the caller share plain (non-volatile) fields such as isQuit, mPixel and the
 * running flags, and the native library keeps its own session state behind the native methods.
 */
public class VideoMiniPlayer extends View {
	/**
	 * Size in bytes of every outgoing microphone package and of the only incoming audio packet
	 * size that gets played. At 8000 Hz, 16-bit mono, 640 bytes is 320 samples, which is 40 ms of
	 * sound.
	 */
	private static final int PKG_SIZE = 640;

	/**
	 * Values for mPlayType. play only ever sets TYPE_PRIVATE or TYPE_MJPEG; TYPE_RTSP is only the
	 * initial value.
	 */
	private static final int TYPE_RTSP = 0x00;
	private static final int TYPE_PRIVATE = 0x01;
	private static final int TYPE_MJPEG = 0x02;

	/**
	 * Codec selector passed as the first argument of InitDecoder.
	 */
	private static final int CODEC_H264 = 0x01;
	private static final int CODEC_MJPEG = 0x02;

	/**
	 * Frame size assumed by init until the first decoded frame reports its real size through
	 * setActualVideoSize.
	 */
	private static final int MAX_WIDTH = 1280;
	private static final int MAX_HEIGHT = 720;

	static {
		// Runs once when the class loads, so the native methods are bound before any instance can
		// call them.
		System.loadLibrary("codec");
		System.loadLibrary("cellcomvideo");
	}

	private Context mContext;
	private int mPlayType = TYPE_RTSP;

	private String mCurrentUrl;
	private String mProtocol;
	private String mIp;
	private String mUser;
	private String mPassword;
	private String mPackageName;
	private int mPort;
	private String mURL;

	/**
	 * Single stop signal for every worker loop, the heartbeat and the audio threads. play clears
	 * it, and stopVideo, a broken-pipe packet or a failed play sets it.
	 */
	private boolean isQuit = false;

	/**
	 * Size of the decoded frame, which sets the sizes of mPixel and mVideoBitmap. mVideoWidth and
	 * mVideoHeight hold the target view size instead.
	 */
	private int mFixedVideoWidth = MAX_WIDTH; // default video size
	private int mFixedVideoHeight = MAX_HEIGHT;
	private int mVideoWidth; // screen size
	private int mVideoHeight;

	/**
	 * One-element arrays act as out-parameters, so the native decoders can report the width and
	 * height of a decoded frame.
	 */
	private int[] mActualVideoWidth = new int[1];
	private int[] mActualVideoHeight = new int[1];

	/**
	 * Wraps mPixel so that onDraw can copy the decoder's RGB_565 output, 2 bytes per pixel, into
	 * mVideoBitmap without an extra copy.
	 */
	private ByteBuffer mBuffer;
	private byte[] mPixel;
	private Bitmap mVideoBitmap;

	/**
	 * Rolling window holding the last four bytes that MergeBuffer has seen. It is an instance
	 * field, so its value carries over between sessions and between whichever decode threads use
	 * it.
	 */
	private int mTrans = 0xf0f0f0f;

	/* 定义音频对象 */
	private int m_out_buf_size;
	/**
	 * Created once in _init and reused for every incoming audio packet. The recorder below is also
	 * reused across startRecord and stopRecord calls.
	 */
	private AudioTrack mAudioTrack;

	private int m_in_buf_size;
	protected byte[] m_in_bytes;
	/* 定义录音类对象 */
	private AudioRecord mAudioRecord = null;

	private FileOutputStream mFileOutput;

	/**
	 * Optional listener told when a worker starts playing, stops, or stops because of a broken
	 * pipe. It is called on the worker thread, not the UI thread.
	 */
	private IPlayerEventHandler mPlayerEventHandler = null;

	public void registerPlayerEventHandler(IPlayerEventHandler eventHandler) {
		mPlayerEventHandler = eventHandler;
	}

	/**
	 * Each running flag is set by its worker after setup and cleared in its cleanup. stopVideo
	 * polls these flags to wait for the worker to end.
	 */
	private boolean mPrivateIsRunning = false;
	private boolean mRTSPIsRunning = false;
	private boolean mAudioIsPlaying = false;
	private boolean mAudioIsRecording = false;
	private boolean mVideoIsRecording = false;
	private boolean mPlayFileIsRunning = false;
	private boolean mIsPause = false;
	private boolean mIsPlaying = false;

	private String mFileName = null;

	public VideoMiniPlayer(Context context) {
		super(context);
		mContext = context;
		_init(context);
	}

	public VideoMiniPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		_init(context);
	}

	/**
	 * Both audio objects use 8000 Hz mono 16-bit PCM at the platform minimum buffer size.
	 * m_in_bytes matches the recorder's buffer, so one read fills it at most.
	 */
	private void _init(Context context) {
		mPackageName = context.getPackageName();
		final int frequency = 8000;
		m_out_buf_size = AudioTrack.getMinBufferSize(frequency,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_out_buf_size,
				AudioTrack.MODE_STREAM);
		m_in_buf_size = AudioRecord.getMinBufferSize(frequency,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_in_buf_size);
		m_in_bytes = new byte[m_in_buf_size];
	}

	/**
	 * Passes data straight to the native side. With a "buffer" URL, PrivateThread starts without
	 * any network init and reads whatever the native queue delivers.
	 */
	public void WriteBuffer(String buf, int len) {
		FillBuffer(buf, len);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The scaled bitmap from the previous draw is freed here, at the start of the next draw,
		// because the canvas must not draw from a recycled bitmap during the current one.
		if (resizeBmp != null) {
			resizeBmp.recycle();
			resizeBmp = null;
		}
		try {
			// The buffer's position must go back to 0 before each copy, because
			// copyPixelsFromBuffer advances it. Without this, the second draw would fail or read
			// past the frame.
			mBuffer.rewind();
			mVideoBitmap.copyPixelsFromBuffer(mBuffer);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		// Frames are drawn unscaled only when the view size equals the decoded size. Otherwise a
		// new bitmap is scaled through mScaleMatrix on every draw.
		if (mVideoWidth == mFixedVideoWidth && mVideoHeight == mFixedVideoHeight) {
			canvas.drawBitmap(mVideoBitmap, 0, 0, null);
		} else {
			resizeBmp = scaleVideo();
			canvas.drawBitmap(resizeBmp, 0, 0, null);
		}
	}

	/**
	 * Built by setVideoSize from the ratio of view size to frame size. resizeBmp holds the bitmap
	 * drawn by the last onDraw so it can be recycled on the next draw.
	 */
	Matrix mScaleMatrix = null;
	Bitmap resizeBmp = null;
	Bitmap resizeBmpRecycle = null;
	Bitmap videoBitmapRecycle = null;
	long lasttime = 0L;

	/**
	 * Creates a new bitmap on each call, with bilinear filtering, so the caller owns it and must
	 * recycle it.
	 */
	private Bitmap scaleVideo() {
		return Bitmap.createBitmap(mVideoBitmap, 0, 0,
				mVideoBitmap.getWidth(), mVideoBitmap.getHeight(),
				mScaleMatrix, true);
	}

	/**
	 * Copies bytes from SockBuf into NalBuf until an H.264 start code 00 00 00 01 has been copied,
	 * the socket data runs out, or NalBuf is full. It returns the number of bytes copied. Example:
	 * with 10 bytes remaining and a start code ending at the sixth byte, it returns 6, leaves
	 * mTrans at 1, and the caller then decodes.
	 */
	private int MergeBuffer(byte[] NalBuf, int NalBufUsed, byte[] SockBuf,
			int SockBufUsed, int SockRemain) {
		int i = 0;
		byte Temp;

		for (i = 0; i < SockRemain && i + NalBufUsed < NalBuf.length; i++) {
			Temp = SockBuf[i + SockBufUsed];
			NalBuf[i + NalBufUsed] = Temp;

			// The shift pushes out the oldest byte, so after 00 00 00 01 the window is exactly 1.
			// Any sign-extended bits from a negative byte are shifted out within three more bytes.
			mTrans <<= 8;
			mTrans |= Temp;

			// The i++ counts the start code's final byte before the break, so the caller advances
			// both offsets past it.
			if (mTrans == 1) {
				i++;
				break;
			}
		}
		return i;
	}

	/**
	 * Runs on the first decoded frame. If the decoder reports a size different from the current
	 * one, the pixel array, its ByteBuffer and the bitmap are reallocated at width*height*2 bytes.
	 * For example, 640x480 gives 614400 bytes.
	 */
	private void setActualVideoSize(int actWidth, int actHeight) {
		if (actWidth != mFixedVideoWidth || actHeight != mFixedVideoHeight) {
			mFixedVideoWidth = actWidth;
			mFixedVideoHeight = actHeight;

			mPixel = null;
			mPixel = new byte[mFixedVideoWidth * mFixedVideoHeight * 2];

			mBuffer = null;
			mBuffer = ByteBuffer.wrap(mPixel);

			mVideoBitmap = null;
			mVideoBitmap = Bitmap.createBitmap(mFixedVideoWidth,
					mFixedVideoHeight, Bitmap.Config.RGB_565);

			for (int i = 0; i < mPixel.length; i++) {
				mPixel[i] = 0;
			}

			// The scale factors depend on the frame size, so they are recomputed here. The native
			// decoder is also reset so that it writes frames of the new size into the new mPixel.
			setVideoSize(mVideoWidth, mVideoHeight);
			ResetDecoder(mFixedVideoWidth, mFixedVideoHeight);
		}
	}

	/**
	 * Only a "file" URL can pause in place. Every other scheme (including "http", whose thread
	 * also checks mIsPause) is stopped by pause and restarted from the URL by resume. Both methods
	 * need play to have set mProtocol first.
	 */
	public void resume() {
		if (mProtocol.equals("file")) {
			mIsPause = false;
		} else {
			playAgain();
		}
	}

	public void pause() {
		if (mProtocol.equals("file")) {
			mIsPause = true;
		} else {
			stopVideo();
		}
	}

	/**
	 * Runs the native server call on its own thread, because RTSPServerStart is not given a way to
	 * stop.
	 */
	public void startServer() {
		new RTSPServerThread().start();
	}

	/**
	 * Returns 0 once a worker thread has been started and -1 if the URI cannot be parsed or the
	 * host cannot be resolved. The result does not say whether the stream later connects. The host
	 * lookup in the private, mjpeg and buffer branch runs on the calling thread.
	 */
	public int play(String url) {
		URI uri;
		mCurrentUrl = url.trim();
		lasttime = 0;
		try {
			uri = new URI(mCurrentUrl);

			isQuit = false;

			mProtocol = uri.getScheme();
			if (mProtocol.equals("private")
					|| mProtocol.equals("mjpeg")
					|| mProtocol.equals("buffer")) {
				String UserInfo = uri.getUserInfo() == null ? "" : uri.getUserInfo();
				// The user info is split at the first ':'. For example, "admin" becomes "admin:"
				// (user "admin", password ""), and no user info at all gives an empty user and
				// password.
				if (UserInfo.indexOf(':') < 0) {
					UserInfo += ":"; // no password (or no user) given: empty ones
				}
				String host = uri.getHost();
				String ip;
				try {
					InetAddress ia = InetAddress.getByName(host);
					ip = ia.getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
					isQuit = true;
					return -1;
				}
				mIp = ip;
				mPort = uri.getPort();
				mUser = UserInfo.substring(0, UserInfo.indexOf(':'));
				mPassword = UserInfo.substring(UserInfo.indexOf(':') + 1);
				// Every scheme here except "private", including "buffer", sets TYPE_MJPEG, so a
				// buffer stream is decoded with the MJPEG codec.
				if (mProtocol.equals("private")) {
					mPlayType = TYPE_PRIVATE;
				} else {
					mPlayType = TYPE_MJPEG;
				}

				// "buffer" skips the network init and the heartbeat and starts decoding at once.
				// "private" and "mjpeg" first connect in ReceiveThread.
				if (mProtocol.equals("buffer")) {
					new PrivateThread().start();
				} else {
					new ReceiveThread().start();
				}
			} else if (mProtocol.equals("file")) {
				mFileName = uri.getPath();
				new PlayFileThread().start();
			} else if (mProtocol.equals("http")) {
				mURL = mCurrentUrl;
				new PlayHttpThread().start();
			} else if (mProtocol.equals("httprtsp")) {
				mURL = mCurrentUrl.substring(4, mCurrentUrl.length());
				mPort = uri.getPort();
				new RTSPInitThread().start();
			} else {
				mURL = mCurrentUrl;
				mPort = 0;
				new RTSPInitThread().start();
			}

			return 0;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			isQuit = true;
			return -1;
		}
	}

	/**
	 * Does nothing if playback has already stopped. Otherwise it signals stop and then waits at
	 * most about one second (10 x 100 ms) for the worker to clear its running flag. It returns
	 * even if the worker is still cleaning up.
	 */
	public void stopVideo() {
		if (!isQuit) {
			isQuit = true;
			if (mProtocol.equals("private")
					|| mProtocol.equals("mjpeg")
					|| mProtocol.equals("buffer")) {
				int cnt = 0;
				// An interrupt during the sleep skips cnt++, so repeated interrupts can stretch
				// the wait past ten polls.
				while (mPrivateIsRunning && cnt < 10) {
					try {
						Thread.sleep(100);
						cnt++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				int cnt = 0;
				while ((mRTSPIsRunning || mPlayFileIsRunning) && cnt < 10) {
					try {
						Thread.sleep(100);
						cnt++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * @param width
	 *            the width of this.surface
	 * @param height
	 *            the height of this.surface
	 */
	public void setVideoSize(int width, int height) {
		// The scale is view size over frame size. For example, a 640x360 view with a 1280x720
		// frame gives 0.5 x 0.5. It must run whenever either size changes, which
		// setActualVideoSize does.
		mVideoWidth = width;
		mVideoHeight = height;
		mScaleMatrix = null;
		mScaleMatrix = new Matrix();
		float scaleWidth = ((float) mVideoWidth) / mFixedVideoWidth;
		float scaleHeight = ((float) mVideoHeight) / mFixedVideoHeight;
		mScaleMatrix.postScale(scaleWidth, scaleHeight);
	}

	/**
	 * Must be called before play and before the first draw. It sets up mPixel, mBuffer and
	 * mVideoBitmap at 1280x720, which the decode threads and onDraw use without null checks.
	 */
	public void init(int screenWidth, int screenHeight) {
		setFocusable(true);
		mFixedVideoWidth = MAX_WIDTH;
		mFixedVideoHeight = MAX_HEIGHT;
		setVideoSize(screenWidth, screenHeight);
		mPixel = new byte[mFixedVideoWidth * mFixedVideoHeight * 2];
		mBuffer = ByteBuffer.wrap(mPixel);
		mVideoBitmap = Bitmap.createBitmap(mFixedVideoWidth, mFixedVideoHeight,
				Bitmap.Config.RGB_565);

		for (int i = 0; i < mPixel.length; i++) {
			mPixel[i] = 0;
		}
	}

	/**
	 * Restarts only after a stop, so a call while playing does not start a second worker on the
	 * same buffers.
	 */
	public void playAgain()  {
		if (isQuit)
		{
			play(this.mCurrentUrl);
		}
	}

	/**
	 * The "private" scheme reads the private counter directly. All other schemes, including
	 * "mjpeg" and "buffer", read the RTSP counter multiplied by 1000.
	 */
	public double queryFlow()  {
		if(mProtocol.equals("private"))
		{
			return QueryFlow();
		}
		else
		{
			return RTSPQueryFlow() * 1000;
		}
	}

	public native int InitDecoder(int type, int fixedVideoWidth,
			int fixedVideoHeight, String packageName, Context context);

	public native int DecoderNal(byte[] in, int insize, byte[] out, int[] pixels,
			int[] widthHeight);

	public native int DecoderNal2(byte[] in, int insize, byte[] out,
			int[] pixels, int[] widthHeight);

	public native int UninitDecoder();

	public native int RTSPServerStart();

	public native int RTSPInit(String URL, int port, String packageName,
			Context context);

	public native int InitPrivate(String ip, int port, String user,
			String password, String packageName, Context context);

	public native int InitMJPEG(String ip, int port, String user,
			String password, String packageName);

	public native int RTSPRcv(byte[] out, int[] mtype, long[] time);

	public native int RcvVideoBuf(byte[] out, int[] mtype, long[] time);

	public native int RcvAudioBuf(byte[] out, int[] mtype, long[] time);

	public native int RTSPStop();

	public native int RTSPExit();

	public native int ResetDecoder(int width, int height);

	public native double RTSPQueryFlow();

	public native double QueryFlow();

	public native int QueryVideoQueueSize();

	public native int SendHeartBeat();

	public native int SendMJPEGHeartBeat();

	public native int FillBuffer(String buf, int len);
	public native int ExitPrivate();

	public native int RTSPNextTime(long[] Time);

	public native int NextTime(long[] Time);

	public native int RTSPQueryQueueSize();

	public native int SendReqAudioStream();
	
	public native int SendCancelAudioStream();
	
	public native int SendReqTalk();
	
	public native int SendCancelTalk();
	
	public native int SendAudioStream(byte[] buf, int size);

	/**
	 * The receiving thread starts only when the native request returns a non-negative result.
	 * cancelAudio ends that thread by clearing mAudioIsPlaying.
	 */
	public int requestAudio() {
		int ret = SendReqAudioStream();
		if (ret >= 0) {
			new AudioThread().start();
		}
		return ret;
	}
	
	/**
	 * The flag is cleared whatever the native call returns, so local playback stops even if the
	 * cancel request fails.
	 */
	public int cancelAudio() {
		int ret = SendCancelAudioStream();
		mAudioIsPlaying = false;
		return ret;
	}

	/**
	 * Starts AudioRecordThread only when the talk request returns a non-negative result.
	 * AudioRecordThread then starts the sender thread itself.
	 */
	public int startRecord() {
		int ret = SendReqTalk();
		if (ret >= 0) {
			new AudioRecordThread().start();
		}
		return ret;
	}

	/**
	 * Clearing the flag ends both the capture and send loops. The recorder is also stopped here,
	 * so a read blocked in AudioRecordThread can return.
	 */
	public int stopRecord() {
		int ret = SendCancelTalk();
		mAudioIsRecording = false;
		mAudioRecord.stop();
		return ret;
	}

	/**
	 * file_path and file_name are joined with no separator, so file_path must end with one. An
	 * existing file is deleted first, so the append mode always starts from an empty file.
	 */
	public int startRecordVideo(String file_path, String file_name) {
		File myFile = new File(file_path);
		if (!myFile.exists()) {
			myFile.mkdirs();
		}
		myFile = new File(file_path + file_name);
		if (myFile.exists()) {
			myFile.delete();
		}
		try {
			mFileOutput = new FileOutputStream(myFile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		mVideoIsRecording = true;
		return 0;
	}

	/**
	 * The flag is cleared before the stream is closed, so the decode threads stop calling
	 * saveFile. Calling this before startRecordVideo has opened a stream throws a
	 * NullPointerException.
	 */
	public int stopRecordVideo() {
		mVideoIsRecording = false;
		try {
			mFileOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the live bitmap, not a copy. The next onDraw overwrites its pixels, and a size
	 * change replaces it.
	 */
	public Bitmap getSnapShot() {
		return mVideoBitmap;
	}
		
	class HeartBeatThread extends Thread {
		public void run() {
			System.out.println("### HeartBeatThread() start!");
			// Sends a heartbeat about every 4 seconds (8 x 500 ms). isQuit is checked between the
			// short sleeps, so the thread ends within about 500 ms of a stop.
			while (!isQuit) {
				if (mPlayType == TYPE_MJPEG) {
					SendMJPEGHeartBeat();
				} else {
					SendHeartBeat();
				}
				try {
					for (int i = 0; i < 8 && !isQuit; i++) {
						sleep(500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("### HeartBeatThread() end!");
		}
	}
	
    /**
     * Writes the raw received packet as it was before decoding, so the file holds the stream data
     * and not frames. The stream must already have been opened by startRecordVideo.
     */
    public int saveFile(byte[] out, int size) throws IOException {
    	try {
			mFileOutput.write(out, 0, size);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
    }
    
    
    class AudioRecordThread extends Thread {
		public void run() {
			// The flag is set before the sender starts, so the sender's loop condition is already
			// true and it does not exit at once.
			mAudioIsRecording = true;
			new SendRecordThread().start();
			System.out.println("### AudioRecordThread() start!");
			mAudioRecord.startRecording();
			while (mAudioIsRecording && !isQuit) {
				// Each read returns at most one minimum-size buffer of PCM. These chunks are
				// queued and then repackaged into PKG_SIZE units by SendRecordThread.
				int byteRead = mAudioRecord.read(m_in_bytes, 0, m_in_buf_size);
				if (byteRead > 0) {
					audioQueue.append(m_in_bytes, 0, byteRead);
				}
			}
			mAudioRecord.stop();
			System.out.println("### AudioRecordThread() end!");
		}
	}
    
    class SendRecordThread extends Thread {
		public void run() {
			// Sends only full 640-byte packages. A remainder of less than PKG_SIZE left in the
			// queue when recording stops is not sent.
			int bytes_pkg = PKG_SIZE;
			byte[] buf = new byte[bytes_pkg];
			System.out.println("### SendRecordThread() start!");
			while(mAudioIsRecording && !isQuit) {		
				if (audioQueue.getCount() >= bytes_pkg) {
					int readByte = audioQueue.read(buf, 0, bytes_pkg);
					if (readByte > 0) {
						SendAudioStream(buf, readByte);
					}
				}
			}
			System.out.println("### SendRecordThread() end!");
		}
	}

	/**
	 * Fixed-size ring buffer of bytes that passes microphone data from the capture thread to the
	 * sender thread. head is the next byte to read, tail the next free slot, and count the number
	 * of stored bytes, always between 0 and size.
	 */
	public class BufferQueue {
		private byte[] buff;
		/* size */
		private volatile int size;
		/* read pointer */
		private volatile int head;
		/* write pointer */
		private volatile int tail;
		/* current length */
		private volatile int count;

		/**
		 * appendsem serializes writers and readsem serializes readers and peekers, so one writer
		 * and one reader can work at the same time. countsem guards the one field both of them
		 * update.
		 */
		private Semaphore appendsem = new Semaphore(1, true);
		private Semaphore readsem = new Semaphore(1, true);
		private Semaphore countsem = new Semaphore(1, true);

		public BufferQueue(int size) {
			buff = new byte[size];
			this.size = size;
			head = 0;
			tail = 0;
			count = 0;
		}

		public int getCount() {
			return count;
		}

		public void append(byte[] b) {
			if (b != null) {
				append(b, 0, b.length);
			}
		}

		public void append(byte[] b, int off, int len) {
			if (b != null) {
				// The range is checked before any lock is taken, so a bad range throws without
				// blocking.
				if (b.length < off + len) {
					throw new RuntimeException(
							"array index out of bounds. offset + length extends beyond the length of the array.");
				}
				try {
					appendsem.acquire();
				} catch (InterruptedException e) {
					return;
				}
				// Overflow throws instead of overwriting unread bytes. For example, with size
				// 200000 and count 199800, appending 640 bytes fails and the queue is left
				// unchanged.
				if (count + len > size) {
					appendsem.release();
					throw new RuntimeException("Buffer overflow error.");
				}
				// Data is copied in before count grows. A reader only trusts count, so it never
				// sees bytes that have not been written yet.
				for (int i = 0; i < len; i++) {
					buff[(tail + i) % size] = b[i + off];
				}
				try {
					countsem.acquire();
				} catch (InterruptedException e) {
					appendsem.release();
					return;
				}
				// The modulo wraps the write position. For example, tail 199900 plus 300 bytes
				// gives a new tail of 200 when size is 200000.
				tail = (tail + len) % size;
				count += len;
				countsem.release();
				appendsem.release();
			}
		}

		public int read(byte[] b) {
			if (b != null) {
				return read(b, 0, b.length);
			} else {
				return 0;
			}
		}

		public int read(byte[] b, int off, int len) {
			if (b != null) {
				if (b.length < off + len) {
					throw new RuntimeException(
							"array index out of bounds. offset + length extends beyond the length of the array.");
				}
				int readlength = 0;
				try {
					readsem.acquire();
				} catch (InterruptedException e) {
					return readlength;
				}
				// Copies at most count bytes, so a request larger than the stored data returns
				// fewer bytes, and 0 when the queue is empty.
				for (int i = 0; i < len; i++) {
					if (i == count) {
						break;
					}
					b[i + off] = buff[(head + i) % size];
					++readlength;
				}
				// head moves before count shrinks. A writer checks only count, so it cannot reuse
				// these slots until the decrement below.
				head = (head + readlength) % size;
				try {
					countsem.acquire();
				} catch (InterruptedException e) {
					readsem.release();
					return 0;
				}
				count -= readlength;
				countsem.release();
				readsem.release();
				return readlength;
			} else {
				return 0;
			}
		}

		public int peek(byte[] b) {
			if (b != null) {
				return peek(b, 0, b.length);
			} else {
				return 0;
			}
		}

		/**
		 * Same copy as read, but head and count stay unchanged, so the same bytes are returned
		 * again by the next read.
		 */
		public int peek(byte[] b, int off, int len) {
			if (b != null) {
				if (b.length < off + len) {
					throw new RuntimeException(
							"array index out of bounds. offset + length extends beyond the length of the array.");
				}
				int readlength = 0;
				try {
					readsem.acquire();
				} catch (InterruptedException e) {
					return readlength;
				}
				for (int i = 0; i < len; i++) {
					if (i == count) {
						break;
					}
					b[i + off] = buff[(head + i) % size];
					++readlength;
				}
				readsem.release();
				return readlength;
			} else {
				return 0;
			}
		}

		/**
		 * Takes a snapshot of count for the array size. Bytes appended after that stay in the
		 * queue, and any exception from read is dropped, which leaves the array zero-filled.
		 */
		public byte[] readBytes() {
			byte[] b = new byte[count];
			try {
				read(b);
			} catch (Exception e) {
			}
			return b;
		}

	}

	/**
	 * Holds 200000 bytes, which is 12.5 seconds of 8000 Hz 16-bit mono audio, before append starts
	 * throwing.
	 */
	BufferQueue audioQueue = new BufferQueue(200000);

	class AudioThread extends Thread {
		public void run() {
			int bytesRead = 0;
			byte[] SockBuf = new byte[64000];
			int[] mType = new int[1];
			long[] mTime = new long[1];
			mAudioIsPlaying = true;
			System.out.println("### AudioThread() start!");
			// Polls the native audio queue and waits 50 ms when it is empty. If that sleep is
			// interrupted, the non-positive count falls through and fails the play check below.
			while (mAudioIsPlaying && !isQuit) {
				bytesRead = RcvAudioBuf(SockBuf, mType, mTime);
				if (bytesRead <= 0) {
					try {
						sleep(50);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Only packets of exactly PKG_SIZE bytes with type 0x302 are played. Each one
				// starts, writes and stops the track, and write blocks in stream mode until the
				// data is queued.
				if (bytesRead == PKG_SIZE && mType[0] == 0x302 && mAudioIsPlaying && !isQuit) {
					mAudioTrack.play();
					mAudioTrack.write(SockBuf, 0, bytesRead);
					mAudioTrack.stop();
				}
			}
			System.out.println("### AudioThread() end!");
		}
	}
	
	class ReceiveThread extends Thread {
		public void run() {
			int nRet = 0;
			int cnt = 0;
			// Makes up to six connect attempts 200 ms apart (cnt 0 to 5), about 1 second in total,
			// and gives up early if stopVideo sets isQuit. Any non-negative result ends the
			// retries.
			if (mPlayType == TYPE_MJPEG) {
				while (true) {
					nRet = InitMJPEG(mIp, mPort, mUser, mPassword, mPackageName);
					// check the return value: nRet
					if (nRet >= 0 || isQuit || cnt == 5) {
						break;
					}

					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					cnt++;
				}
			} else {
				while (true) {
					nRet = InitPrivate(mIp, mPort, mUser, mPassword, mPackageName, mContext);
					// check the return value: nRet
					if (nRet >= 0 || isQuit || cnt == 5) {
						break;
					}
					
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					cnt++;
				}
			}
			// check the return value: nRet
			if (nRet == 0) {
				new PrivateThread().start();
				new HeartBeatThread().start();
			}else{
				// Only a result of exactly 0 starts decoding and the heartbeat. A positive result
				// also ends the retries but lands here and closes the session like a failure.
				ExitPrivate();
			}
		}
	}

	class PrivateThread extends Thread {
		public void run() {
			boolean bFirst = true, bFindPPS = true;
			int NalBufUsed = 0, SockBufUsed = 0, SockSize = 0;
			long[] mTime1 = new long[1];
			long[] mTime2 = new long[1];
			long time = 0;
			int isBroken = 0;
			byte[] NalBuf = new byte[64000];
			byte[] SockBuf = new byte[64000];
			int[] mType = new int[1];
			int bytesRead = 0;
			// The decoder is set up for the current frame size, which is 1280x720 after init or
			// the last size reported by setActualVideoSize.
			if (mPlayType == TYPE_MJPEG) {
				InitDecoder(CODEC_MJPEG, mFixedVideoWidth, mFixedVideoHeight,
						mPackageName, mContext);
			} else {
				InitDecoder(CODEC_H264, mFixedVideoWidth, mFixedVideoHeight,
						mPackageName, mContext);
			}

			// The running flag is set only after the decoder is set up, so stopVideo does not wait
			// on a worker that has not started.
			mPrivateIsRunning = true;
			System.out.println("### PrivateThread() start!");
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerPlaying();
			}
			mIsPlaying = true;
			while (!Thread.currentThread().isInterrupted() && !isQuit) {
				// The queue depth is read before each receive and later sets how long to sleep
				// after a frame.
				int packageCount = QueryVideoQueueSize(); 
				bytesRead = RcvVideoBuf(SockBuf, mType, mTime1);
				// Zero bytes means the queue is empty, so the thread backs off for 20 ms. A
				// negative count skips this and goes to the type check without a sleep.
				if (bytesRead == 0) {
					try {
						sleep(20);
						continue;					
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The code treats type 0x01 as a lost connection: it prints a broken-pipe message,
				// stops audio and this loop, and sends a network-error event after cleanup.
				if (mType[0] == 0x01) {
					System.out.println("Broken Pipe！！！！");
					mAudioIsPlaying = false;
					isQuit = true;
					isBroken = 1;
					continue;
				}

				// Only packets of type 0x301 with data are recorded and decoded. Other types are
				// dropped.
				if (bytesRead > 0 && mType[0] == 0x301) {
					SockSize = bytesRead;
					SockBufUsed = 0;
					if (mVideoIsRecording){
						try {
							saveFile(SockBuf, SockSize);
						} catch (IOException e1) {
						}
					}


					// The returned time is not used further in this thread. Only the zero check
					// resets mTime2.
					time = NextTime(mTime2);
					if (time == 0) {
						mTime2[0] = 0;
					}
					

					// In MJPEG mode each packet is decoded whole, with no start-code splitting.
					// The first frame that decodes only sets the frame size and is not drawn.
					if (mPlayType == TYPE_MJPEG) {
						int imageSize = DecoderNal2(SockBuf, bytesRead,
								mPixel, mActualVideoWidth,
								mActualVideoHeight);
						if (imageSize > 0) {
							if (bFirst) {
								setActualVideoSize(mActualVideoWidth[0],
										mActualVideoHeight[0]);
								bFirst = false;
							} else {
								postInvalidate();
								try {
									// The more packets are queued, the shorter the pause, so the
									// player catches up. For example, 12 queued packets give 60 ms
									// and more than 40 give no pause at all.
									if (packageCount <= 10) {
										sleep(70);
									} else if (packageCount > 10 && packageCount <= 15) {
										sleep(60);
									} else if (packageCount > 15 && packageCount <= 20) {
										sleep(50);
									} else if (packageCount > 20 && packageCount <= 25) {
										sleep(45);
									} else if (packageCount > 25 && packageCount <= 30) {
										sleep(40);
									} else if (packageCount > 30 && packageCount <= 35) {
										sleep(30);
									} else if (packageCount > 35 && packageCount <= 40) {
										sleep(20);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// One packet can hold several start codes, so MergeBuffer runs until the
						// whole packet has been consumed. Each pass ends either at a start code or
						// at the end of the data.
						while (SockSize - SockBufUsed > 0) {
							int nalLen = MergeBuffer(NalBuf, NalBufUsed,  SockBuf,SockBufUsed, SockSize-SockBufUsed);
							NalBufUsed += nalLen;
							SockBufUsed += nalLen;
							// If NalBuf fills with no start code, the partial unit is dropped and
							// the buffer restarts with a start-code prefix. This limits a single
							// NAL unit to 64000 bytes here.
							if (NalBufUsed >= NalBuf.length && mTrans != 1) {
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
							}

							// Runs at most once per start code, because mTrans is cleared to a
							// value other than 1 right away. At that point NalBuf holds one NAL
							// unit followed by the next unit's four start-code bytes.
							while (mTrans == 1) {
								mTrans = 0xffffffff;

								// skip NAL units until the first SPS has been found
								if (bFindPPS) {
									// Byte 4 is the first byte after the leading 00 00 00 01
									// prefix, and its low five bits are the H.264 NAL type, where
									// 7 is SPS.
									if ((NalBuf[4] & 0x1f) != 7) {
										NalBuf[0] = 0;
										NalBuf[1] = 0;
										NalBuf[2] = 0;
										NalBuf[3] = 1;
										NalBufUsed = 4;
										break;
									}
									bFindPPS = false;
								}
								// The length passed leaves out the trailing four start-code bytes,
								// which belong to the next unit.
								int imageSize = DecoderNal(NalBuf, NalBufUsed- 4, mPixel, mActualVideoWidth, mActualVideoHeight);
								if (imageSize > 0) {
									// The first decoded frame only resizes the buffers and is not
									// drawn. Later frames are drawn and then paced by queue depth,
									// the same way as in MJPEG mode.
									if (bFirst) {
										setActualVideoSize(mActualVideoWidth[0], mActualVideoHeight[0]);
										bFirst = false;
									} else {
										postInvalidate();
										try {
											if (packageCount <= 10) {
												sleep(70);													
											} else if (packageCount > 10 && packageCount <= 15) {
												sleep(60);												
											} else if (packageCount > 15 && packageCount <= 20) {
												sleep(50);												
											} else if (packageCount > 20 && packageCount <= 25) {
												sleep(45);												
											} else if (packageCount > 25 && packageCount <= 30) {
												sleep(40);												
											} else if (packageCount > 30 && packageCount <= 35) {
												sleep(30);												
											} else if (packageCount > 35 && packageCount <= 40) {
												sleep(20);												
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}

								// Puts a start code back at the front, so the next unit begins
								// with 00 00 00 01 and the bytes after it start at index 4, where
								// the SPS check reads.
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
							}
						}
					}
				}
			}
			// Native teardown runs before the running flag is cleared, so stopVideo's wait also
			// covers the native cleanup.
			ExitPrivate();
			UninitDecoder();
			NalBuf = null;
			SockBuf = null;
			mPrivateIsRunning = false;
			System.out.println("### PrivateThread() end!");
			// On a broken pipe the listener gets a network-error event and then a stop event. A
			// normal stop sends only the stop event.
			if (isBroken==1) {
				if (mPlayerEventHandler != null) {
					mPlayerEventHandler.playerNetworkError();
				}
			}
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerStopped();
			}
			mIsPlaying = false;
		}
	}

	class RTSPInitThread extends Thread {
		public void run() {
			int nRet = 0;
			int cnt = 0;
			System.out.println("### RTSPInitThread() start!");
			while (true) {
				// Makes up to six attempts, 200 ms apart. Unlike ReceiveThread, it does not check
				// isQuit, so stopVideo cannot cut the retries short.
				nRet = RTSPInit(mURL, mPort, mPackageName, mContext);
				if (nRet >= 0 || cnt == 5) {
					break;
				}

				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				cnt++;
			}

			// Only a result of exactly 0 starts decoding. A failure only prints a message; it does
			// not call the listener or set isQuit.
			if (nRet == 0) {
				new RTSPThread().start();
			} else {
				System.out.println("### RTSPInitThread()-RTSPInit(" + mURL
						+ ") fail!");
			}

		}
	}

	class RTSPServerThread extends Thread {
		public void run() {
			RTSPServerStart();
		}
	}

	class RTSPThread extends Thread {
		public void run() {
			boolean bFirst = true, bFindPPS = true;
			int NalBufUsed = 0, SockBufUsed = 0, SockSize = 0;
			long[] mTime1 = new long[1];
			long[] mTime2 = new long[1];
			long time = 0;
			int isBroken = 0;
			// Buffers here are 409800 bytes, which is larger than the private path's buffers, so a
			// single RTSP packet or NAL unit can be much bigger.
			byte[] NalBuf = new byte[409800];
			byte[] SockBuf = new byte[409800];
			int[] mType = new int[1];
			int bytesRead = 0;
			InitDecoder(CODEC_H264, mFixedVideoWidth, mFixedVideoHeight,
					mPackageName, mContext);
			mRTSPIsRunning = true;
			System.out.println("### RTSPThread() start!");
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerPlaying();
			}
			mIsPlaying = true;
			// Follows the same H.264 path as PrivateThread. The differences are a 50 ms idle
			// back-off, no audio flag, and timestamp-based pacing when the queue is short.
			while (!Thread.currentThread().isInterrupted() && !isQuit) {
				int packageCount = RTSPQueryQueueSize();
				bytesRead = RTSPRcv(SockBuf, mType, mTime1);
				if (bytesRead == 0) {
					try {
						sleep(50);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// When the connection breaks, the loop stops and a network-error event is sent
				// after cleanup, but audio playback is left running.
				if (mType[0] == 0x01) {
					System.out.println("Broken Pipe！！！！");
					isQuit = true;
					isBroken = 1;
					continue;
				}

				if (bytesRead > 0 && mType[0] == 0x301) {
					SockSize = bytesRead;
					SockBufUsed = 0;
					if (mVideoIsRecording){
						try {
							saveFile(SockBuf, SockSize);
						} catch (IOException e1) {
						}
					}

					time = RTSPNextTime(mTime2);
					if (time == 0) {
						mTime2[0] = 0;
					}

					while (SockSize - SockBufUsed > 0) {
						int nalLen = MergeBuffer(NalBuf, NalBufUsed,
								SockBuf, SockBufUsed, SockSize - SockBufUsed);
						NalBufUsed += nalLen;
						SockBufUsed += nalLen;
						if (NalBufUsed >= NalBuf.length && mTrans != 1) {
							NalBuf[0] = 0;
							NalBuf[1] = 0;
							NalBuf[2] = 0;
							NalBuf[3] = 1;
							NalBufUsed = 4;
						}

						while (mTrans == 1) {
							mTrans = 0xffffffff;

							// skip NAL units until the first SPS has been found
							if (bFindPPS) {
								if ((NalBuf[4] & 0x1f) != 7) {
									NalBuf[0] = 0;
									NalBuf[1] = 0;
									NalBuf[2] = 0;
									NalBuf[3] = 1;
									NalBufUsed = 4;
									break;
								}
								bFindPPS = false;
							}

							int imageSize = DecoderNal(NalBuf, NalBufUsed - 4,
									mPixel, mActualVideoWidth, mActualVideoHeight);
							if (imageSize > 0) {
								if (bFirst) {
									setActualVideoSize(mActualVideoWidth[0],
											mActualVideoHeight[0]);
									bFirst = false;
								} else {
									postInvalidate();
									// The gap between the next timestamp and this packet's
									// timestamp. When RTSPNextTime returns 0, mTime2 was zeroed
									// above, so the gap is not positive and the fixed 70 ms pause
									// is used.
									long duration = mTime2[0] - mTime1[0];
									try {

										// With 3 or fewer queued packets, frames follow their
										// timestamps. Deeper queues use the same shorter fixed
										// pauses as the private path. For example, a gap of 40
										// sleeps 40 ms.
										if (packageCount <= 3) {
											if (duration > 0) {
												sleep(duration);
											} else {
												sleep(70);
											}
										} else if (packageCount <= 10) {
											sleep(70);													
										} else if (packageCount > 10 && packageCount <= 15) {
											sleep(60);												
										} else if (packageCount > 15 && packageCount <= 20) {
											sleep(50);												
										} else if (packageCount > 20 && packageCount <= 25) {
											sleep(45);												
										} else if (packageCount > 25 && packageCount <= 30) {
											sleep(40);												
										} else if (packageCount > 30 && packageCount <= 35) {
											sleep(30);												
										} else if (packageCount > 35 && packageCount <= 40) {
											sleep(20);												
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

							NalBuf[0] = 0;
							NalBuf[1] = 0;
							NalBuf[2] = 0;
							NalBuf[3] = 1;
							NalBufUsed = 4;
						}
					}
				}
			}
			// RTSP teardown comes before the decoder is released and before mRTSPIsRunning is
			// cleared.
			RTSPExit();
			UninitDecoder();
			NalBuf = null;
			SockBuf = null;
			mRTSPIsRunning = false;
			System.out.println("### RTSPThread() end!");

			if (isBroken==1) {
				if (mPlayerEventHandler != null) {
					mPlayerEventHandler.playerNetworkError();
				}
			}
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerStopped();
			}
			mIsPlaying = false;

		}
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	/**
	 * Copies the "build" asset into the app's data directory once, then marks it executable with
	 * chmod 755. It must run before buildVideo, which reads the destination set here.
	 */
	public void initBuild(Context context, String packageName) {
		InputStream in = null;
		OutputStream out = null;
		destination = "/data/data/" + packageName + "/build";
		File buildFile = new File(destination);
		if (!buildFile.exists()){
			try {
				in = context.getAssets().open("build");
				out = new BufferedOutputStream(new FileOutputStream(destination));
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) >= 0) {
					out.write(buf, 0, len);
				}
				out.flush();
				out.close();
				in.close();
	 		} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				// chmod runs even if the copy failed, and its exit status is ignored. The file is
				// not copied again on later calls once it exists.
				String chmod_args[] = { "chmod", "755", destination };
				ProcessBuilder builder = new ProcessBuilder(chmod_args);
				Process process = builder.start();
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				process.destroy();

			} catch (IOException e) {
			}
		}
		
	}

	private String destination;
	
	/**
	 * Runs the copied tool with the given frame rate, input and output paths. The method blocks
	 * until the tool's output stream closes.
	 */
	public void buildVideo(int fps, String input, String output){
		String buildCommand[] = { destination, "-y", "-r", String.valueOf(fps),
				"-b", "1000", "-i", input, output };
		Process process = null;
		try {
			// Error output is merged into standard output and read to the end, so the child cannot
			// stall on a full pipe before it exits.
			ProcessBuilder builder = new ProcessBuilder(buildCommand)
					.redirectErrorStream(true);
			process = builder.start();
			@SuppressWarnings("resource")
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line;

			// drain the output until the process ends
			while ((line = reader.readLine()) != null)
				;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Streams an H.264 file over HTTP in 2048-byte reads. It uses the same start-code splitting
	 * and SPS wait as the network paths, a fixed 65 ms pause per frame, and no recording.
	 */
	class PlayHttpThread extends Thread {
		public void run() {
			int NalBufUsed = 0, SockBufUsed = 0, SockSize = 0;
			boolean bFirst = true, bFindPPS = true;
			byte[] NalBuf = new byte[409800];
			byte[] SockBuf = new byte[2048];
			URL m_url = null;
			InputStream in = null;
			int bytesRead = 0;
			int contentLength = 0;
			mIsPause = false;

			try {
				m_url = new URL(mCurrentUrl);
				// The content length is fetched over one connection and the data is read through a
				// second one that openStream opens.
				contentLength = m_url.openConnection().getContentLength();
				in = m_url.openStream();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			InitDecoder(CODEC_H264, mFixedVideoWidth, mFixedVideoHeight,
					mPackageName, mContext);

			mPlayFileIsRunning = true;
			System.out.println("### PlayHttpThread() start!");
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerPlaying();
			}
			mIsPlaying = true;
			while (!Thread.currentThread().isInterrupted() && !isQuit) {
				// Pausing only holds back reading, so the connection stays open while paused.
				if (mIsPause) {
					try {
						sleep(50);
						continue;
					} catch (InterruptedException e) {
					}
				}
				try {
					bytesRead = in.read(SockBuf, 0, 2048);
				} catch (IOException ignore) {
					bytesRead = -1; // a failed read ends playback as the stream's end does
				}

				// End of stream or a read error ends playback with only a stop event, never a
				// network error.
				if (bytesRead <= 0) {
					break;
				}

				SockSize = bytesRead;
				SockBufUsed = 0;

				while (SockSize - SockBufUsed > 0) {
					int nalLen = MergeBuffer(NalBuf, NalBufUsed, SockBuf,
							SockBufUsed, SockSize - SockBufUsed);
					NalBufUsed += nalLen;
					SockBufUsed += nalLen;
					if (NalBufUsed >= NalBuf.length && mTrans != 1) {
						NalBuf[0] = 0;
						NalBuf[1] = 0;
						NalBuf[2] = 0;
						NalBuf[3] = 1;
						NalBufUsed = 4;
					}

					while (mTrans == 1) {
						mTrans = 0xffffffff;

						// skip NAL units until the first SPS has been found
						if (bFindPPS) {
							if ((NalBuf[4] & 0x1f) != 7) {
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
								break;
							}
							bFindPPS = false;
						}

						int imageSize = DecoderNal(NalBuf, NalBufUsed - 4,
								mPixel, mActualVideoWidth, mActualVideoHeight);

						if (imageSize > 0) {
							if (bFirst) {
								setActualVideoSize(mActualVideoWidth[0],
										mActualVideoHeight[0]);
								bFirst = false;
							} else {
								postInvalidate();
								try {
									// Fixed pacing gives at most about 15 frames per second, since
									// each shown frame waits 65 ms.
									sleep(65);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						NalBuf[0] = 0;
						NalBuf[1] = 0;
						NalBuf[2] = 0;
						NalBuf[3] = 1;
						NalBufUsed = 4;
					}
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			UninitDecoder();
			NalBuf = null;
			SockBuf = null;
			mPlayFileIsRunning = false;
			System.out.println("### PlayHttpThread() end!");
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerStopped();
			}
			mIsPlaying = false;
		}
	}

	/**
	 * Plays a local raw H.264 file the same way PlayHttpThread plays an HTTP stream, reading from
	 * the path that play took from the URI.
	 */
	class PlayFileThread extends Thread {
		public void run() {
			int NalBufUsed = 0, SockBufUsed = 0, SockSize = 0;
			boolean bFirst = true, bFindPPS = true;
			InputStream fileIS = null;
			byte[] NalBuf = new byte[409800];
			byte[] SockBuf = new byte[2048];
			int bytesRead = 0;

			mIsPause = false;

			try {
				// A missing file ends the thread before the decoder starts, so no listener event
				// is sent and isPlaying stays false.
				fileIS = new FileInputStream(mFileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}

			InitDecoder(CODEC_H264, mFixedVideoWidth, mFixedVideoHeight,
					mPackageName, mContext);

			mPlayFileIsRunning = true;
			System.out.println("### PlayFileThread() start!");
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerPlaying();
			}
			mIsPlaying = true;
			while (!Thread.currentThread().isInterrupted() && !isQuit) {
				// pause and resume for "file" URLs only toggle this flag, so the file position and
				// decoder state are kept while paused.
				if (mIsPause) {
					try {
						sleep(50);
						continue;
					} catch (InterruptedException e) {
					}
				}
				try {
					bytesRead = fileIS.read(SockBuf, 0, 2048);
				} catch (IOException ignore) {
					bytesRead = -1; // a failed read ends playback as the stream's end does
				}

				if (bytesRead <= 0) {
					break;
				}

				SockSize = bytesRead;
				SockBufUsed = 0;

				while (SockSize - SockBufUsed > 0) {
					int nalLen = MergeBuffer(NalBuf, NalBufUsed, SockBuf,
							SockBufUsed, SockSize - SockBufUsed);
					NalBufUsed += nalLen;
					SockBufUsed += nalLen;
					if (NalBufUsed >= NalBuf.length && mTrans != 1) {
						NalBuf[0] = 0;
						NalBuf[1] = 0;
						NalBuf[2] = 0;
						NalBuf[3] = 1;
						NalBufUsed = 4;
					}

					while (mTrans == 1) {
						mTrans = 0xffffffff;

						// skip NAL units until the first SPS has been found
						if (bFindPPS) {
							if ((NalBuf[4] & 0x1f) != 7) {
								NalBuf[0] = 0;
								NalBuf[1] = 0;
								NalBuf[2] = 0;
								NalBuf[3] = 1;
								NalBufUsed = 4;
								break;
							}
							bFindPPS = false;
						}

						int imageSize = DecoderNal(NalBuf, NalBufUsed - 4,
								mPixel, mActualVideoWidth, mActualVideoHeight);

						if (imageSize > 0) {
							if (bFirst) {
								setActualVideoSize(mActualVideoWidth[0],
										mActualVideoHeight[0]);
								bFirst = false;
							} else {
								postInvalidate();
								try {
									// The file is read as fast as decoding allows, so this fixed
									// sleep alone sets the playback speed.
									sleep(65);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						NalBuf[0] = 0;
						NalBuf[1] = 0;
						NalBuf[2] = 0;
						NalBuf[3] = 1;
						NalBufUsed = 4;
					}
				}
			}

			// Playback ends at end of file, on a read error, or on stop. The stream is closed
			// before the decoder is released and the stop event is sent.
			if (fileIS != null) {
				try {
					fileIS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			UninitDecoder();
			NalBuf = null;
			SockBuf = null;
			mPlayFileIsRunning = false;
			System.out.println("### PlayFileThread() end!");
			if (mPlayerEventHandler != null) {
				mPlayerEventHandler.playerStopped();
			}
			mIsPlaying = false;
		}
	}
}
