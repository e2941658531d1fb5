/*
 * Wraps a native media player behind a Java API with listener callbacks. The first constructor
 * call loads three shared libraries from the app's native library directory. Each constructor then
 * picks a looper for event delivery and hands native_setup a weak reference to the new player.
 * Callers set a data source, call prepareAsync, and call start once the prepared listener fires.
 * Native code reports events through postEventFromNative, which queues them on EventHandler, and
 * EventHandler dispatches them to whichever listeners are set. A wake lock created by setWakeMode
 * is acquired in start and released on completion, reset and release.
 */
package com.seltalix.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import cn.yo2.aquarium.logutils.Slog;

import java.lang.ref.WeakReference;

public class MmsPlayer {

    /**
     * Event codes carried in Message.what; EventHandler and mediaStateString both switch on these
     * values, so a new code needs a case in each.
     */
    private static final int MEDIA_NOP = 0;
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_BUFFERING_COMPLETE = 4;
	private static final int MEDIA_INFO = 200;
	private static final int MEDIA_ERROR = 100;
	
	/**
	 * Only the constructor enforces this minimum; setOutputBufferSize passes its argument to
	 * native code unchecked.
	 */
	private static final int OUTPUT_BUFFER_SIZE_MIN = 256 * 1024;  // 256K
	private static final int OUTPUT_BUFFER_SIZE_DEFAULT = 512 * 1024;  // 512K
	
	private Context mContext;
    private PowerManager.WakeLock mWakeLock = null;

	public MmsPlayer(Context context) {
	    this(context, OUTPUT_BUFFER_SIZE_DEFAULT);
	}
	
	/**
	 * The order matters here: the libraries must be loaded before any native call, and
	 * mEventHandler must exist before native_setup so that events raised during setup have a
	 * handler to post to.
	 */
	public MmsPlayer(Context context, int outputBufferSizeInBytes) {
	    if (outputBufferSizeInBytes < OUTPUT_BUFFER_SIZE_MIN) {
	        throw new IllegalArgumentException("outputBufferSize too small, min = " + OUTPUT_BUFFER_SIZE_MIN);
	    }

	    mContext = context;
	    loadNativeLibraryIfNeeded(context);
	    
		Looper looper;
		// Looper.myLooper() is null on a thread without a looper, so a player built on a plain
		// worker thread falls back to the main looper and its listeners then run on the main
		// thread.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		
		// A weak reference is passed so the native side does not keep the player reachable;
		// postEventFromNative unwraps it on each event.
		native_setup(getLibraryPath(context), getFilePath(context), outputBufferSizeInBytes, new WeakReference<MmsPlayer>(this), Build.VERSION.SDK_INT);
	}
	
	public void setOutputBufferSize(int outputBufferSizeInBytes) {
	    native_set_output_buffer_size(outputBufferSizeInBytes);
	}
	
	/**
	 * Replaces any existing lock and carries its held state over, so calling this after start
	 * keeps the device awake under the new mode.
	 */
	public void setWakeMode(int mode) {
		boolean washeld = false;
		if(mWakeLock !=null) {
			if (mWakeLock.isHeld()) {
				washeld = true;
				mWakeLock.release();
			}
			mWakeLock = null;
		}
		PowerManager pm =
			(PowerManager)mContext.getSystemService(Context.POWER_SERVICE);		
		mWakeLock = pm.newWakeLock(mode, MmsPlayer.class.getName());    
		// With reference counting off, one release drops the lock however many times acquire ran,
		// which stayAwake relies on.
		mWakeLock.setReferenceCounted(false);
		if (washeld) {
		    mWakeLock.acquire();
		}
	}
	
	/**
	 * Does nothing until setWakeMode has created a lock; the isHeld checks make repeated calls
	 * with the same flag harmless.
	 */
	private void stayAwake(boolean awake) {
	    if(mWakeLock != null) {
			if (awake && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			} else if (!awake && mWakeLock.isHeld()) {
			    mWakeLock.release();
			}
		}
	}

	/**
	 * Used only for log output; codes without a case, such as 7, yield the default string.
	 */
	private static String mediaStateString(int mediaState) {
		String state = "UNKNOWN MEDIA STATE";
		switch (mediaState) {			
			case MEDIA_PREPARED:
				state = "MEDIA_PREPARED";
				break;
			case MEDIA_PLAYBACK_COMPLETE:
				state = "MEDIA_PLAYBACK_COMPLETE";
				break;
			case MEDIA_BUFFERING_UPDATE:
				state = "MEDIA_BUFFERING_UPDATE";
				break;
			case MEDIA_NOP:
			    state = "MEDIA_NOP";
			    break;
			case MEDIA_INFO:
			    state = "MEDIA_INFO";
			    break;
			case MEDIA_BUFFERING_COMPLETE:
			    state = "MEDIA_BUFFERING_COMPLETE";
			    break;
			case MEDIA_ERROR:
			    state = "MEDIA_ERROR";
			    break;
		}
		return state;
	}
	
	public void reset() {
		Slog.i("reset()");
		// The wake lock is released before native_reset so the device can sleep even if the reset
		// is slow.
		stayAwake(false);
		native_reset();
		// make sure none of the listeners get called anymore
		mEventHandler.removeCallbacksAndMessages(null);		
	}
	
	/*
     * @param url
     *   mms://
     *   file://
     *   http://
     *   rtmp://
     *   rtsp://
     *   
     */

	public void setDataSource(String url) {
		Slog.i("setDataSource() url: " + url);
		if (!url.startsWith("mms://") 
		        && !url.startsWith("file://") 
		        && !url.startsWith("http://")
				&& !url.startsWith("rtmp://")
				&& !url.startsWith("rtsp://")) {
			throw new IllegalArgumentException(
					"url must start with mms:// or file:// or http:// or rtmp:// or rtsp://");
		}
		
		native_set_data_source(url);
	}
	
	// ----------------------------------------------------------------
	// Interface definition for a callback to be invoked when the player is
	// ready to begin playback
	public interface OnPreparedListener {
		// Called when the media is ready for playback.
		// @param mp the MmsPlayer that is ready for playback
		void onPrepared(MmsPlayer mp);
	}

	// set prepare listener
	public void setOnPreparedListener(OnPreparedListener listener) {
		// Listeners are stored in plain fields and read later on the EventHandler thread; setting
		// one replaces the previous one.
		mOnPreparedListener = listener;
	}

	private OnPreparedListener mOnPreparedListener;

	// ----------------------------------------------------------------
	public interface OnErrorListener {
		/*
		 * Called to indicate an error.
		 * 
		 * @param mp the MmsPlayer the error pertains to
		 * 
		 * @param what the type of error that has occurred
		 * 
		 * @param extra an extra code, specific to the error.
		 */
		void onError(MmsPlayer mp, int what, int extra);
	}
	
	public interface OnInfoListener {
	    void onInfo(MmsPlayer mp, int what, int extra);
	} 

	// set error Listener
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}
	
	public void setOnInfoListener(OnInfoListener listener) {
	    mOnInfoListener = listener;
	}
	
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;

	// ----------------------------------------------------------------
	// Interface definition of a callback to be invoked when the end of a media
	// source has been reached during playback.
	public interface OnCompletionListener {
		// Called when the end of a media source has been reached during
		// playback.
		// @param mp the MmsPlayer that reached the end of the media
		void onCompletion(MmsPlayer mp);
	}

	// set completion listener
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	private OnCompletionListener mOnCompletionListener;
	
	// ----------------------------------------------------------------
	public interface OnBufferingUpdateListener {
		/*
		 * Called to update the buffering status of the stream.
		 * 
		 * @param mp the MmsPlayer the update pertains to
		 * 
		 * @param percent the percentage of the buffer that has been filled
		 */
		void onBufferingUpdate(MmsPlayer mp, int percent);
	}

	// set BufferingUpdate Listener
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	
	// ----------------------------------------------------------------
	public interface OnBufferingCompleteListener {
		void onBufferingComplete(MmsPlayer mp);
	}
	
	// set BufferingComplete Listener
	public void setOnBufferingCompleteListener(OnBufferingCompleteListener listener) {
		mOnBufferingCompleteListener = listener;
	}

	private OnBufferingCompleteListener mOnBufferingCompleteListener;
	
	// ----------------------------------------------------------------
	
	public void prepareAsync() {
		Slog.i("prepareAsync");
		// Readiness is reported later as a MEDIA_PREPARED event, which EventHandler routes to the
		// prepared listener.
		native_prepare_async();
	}
	
	public void start() {
		Slog.i("start()");
		// The wake lock is taken before native playback begins and is released when
		// MEDIA_PLAYBACK_COMPLETE arrives, or by reset or release.
		stayAwake(true);
		native_start();
	}

	public boolean isPlaying() {
		boolean ret = native_is_playing();
		Slog.i("isPlaying " + ret);
		return ret;
	}

	public MediaInfo getMediaInfo() {
		return native_get_media_info();
	}
	
	/**
	 * Listeners are cleared before native_release, so any event still queued finds null listeners
	 * and is not delivered.
	 */
	public void release() {
	    Slog.i("release()");
	    stayAwake(false);
		mOnPreparedListener = null;
		mOnBufferingUpdateListener = null;
		mOnBufferingCompleteListener = null;
		mOnCompletionListener = null;
		mOnErrorListener = null;
		mOnInfoListener = null;
	    native_release();
	}

	// ----------------------------------------------------------------
	private class EventHandler extends Handler {
		private MmsPlayer mMmsPlayer;

		public EventHandler(MmsPlayer mp, Looper looper) {
			super(looper);
			mMmsPlayer = mp;
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// Java code never assigns mNativeContext, so its value comes from the native side;
			// zero is treated as no native player, and the queued event is dropped.
			if (mMmsPlayer.mNativeContext == 0) {
				Slog.e("mmsplayer went away with unhandled events");
				return;
			}
			
			Slog.i("message: " + mediaStateString(msg.what));

			switch (msg.what) {
            case MEDIA_NOP:
                // ignore
                break;		    
			case MEDIA_PREPARED:
				// The listener fields belong to the enclosing player, which is the same instance
				// as mMmsPlayer because the constructor passes this.
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mMmsPlayer);
				}
				break;
			case MEDIA_PLAYBACK_COMPLETE:				
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mMmsPlayer);
				}
				// The wake lock is released after the completion callback returns, so work done in
				// the callback still runs with the lock held.
				stayAwake(false);
				break;
			case MEDIA_BUFFERING_UPDATE:
				if (mOnBufferingUpdateListener != null) {
					// arg1 == pro，arg2 == total，percent = pro*100/total
					int percent = msg.arg1 * 100 / msg.arg2;
					// Integer division truncates, so for arg1 = 1 and arg2 = 3 the listener
					// receives 33, and for 300 of 1200 it receives 25.
					mOnBufferingUpdateListener.onBufferingUpdate(mMmsPlayer, percent);
				}
				break;
			case MEDIA_BUFFERING_COMPLETE:
				if (mOnBufferingCompleteListener != null) {
					mOnBufferingCompleteListener.onBufferingComplete(mMmsPlayer);
				}
				break;
			case MEDIA_INFO:
			    Slog.i("Info (" + msg.arg1 + "," + msg.arg2 + ")");
			    if (mOnInfoListener != null) {
			        mOnInfoListener.onInfo(mMmsPlayer, msg.arg1, msg.arg2);
			    }
			    break;
			case MEDIA_ERROR:
				Slog.e("Error (" + msg.arg1 + "," + msg.arg2 + ")");
				// Always log errors.
				// Do not return. Events should be handled as nicely as
				// possible.
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(mMmsPlayer, msg.arg1, msg.arg2);
				}
				break;
			default:
				Slog.w("unhandled message type " + msg.what);
				break;
			}

		}
	}

	// Called from native code; posts the event to the EventHandler's thread.
	// The player is held through a weak reference passed to native_setup().
	@SuppressWarnings("unused")
	private static void postEventFromNative(Object mmsplayer, int what, int arg1, int arg2, Object obj) {
		// The argument is the WeakReference given to native_setup; get() returns null once the
		// player has been collected, and the event is then discarded.
		MmsPlayer mp = (MmsPlayer) ((WeakReference<?>) mmsplayer).get();
		if (mp == null) {
			return;
		}
		
		// mEventHandler is null only when the constructor found no looper at all, and events are
		// then discarded silently.
		if (mp.mEventHandler != null) {
			// what, arg1, arg2 and obj become the Message fields that handleMessage reads;
			// sendMessage hands the message to the handler's looper thread.
			Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mp.mEventHandler.sendMessage(m);
		}
	}

	// Format, codec and bitrate of the current stream
	public static final class MediaInfo {
		/**
		 * Filled by native_get_media_info; the fields are public and mutable, so callers holding
		 * an instance can change it.
		 */
		public String format;
		public String codec;
		public long bitrate;
		
		public MediaInfo(String format, String codec, long bitrate) {
			this.format = format;
			this.codec = codec;
			this.bitrate = bitrate;
		}
		
		@Override
		public String toString() {
			return "MediaInfo [format=" + format + ", codec=" + codec
					+ ", bitrate=" + bitrate + "]";  
		}
	}
	
	// ----------------------------------------------------------------
    private static boolean NATIVE_LIBRARY_LOADED = false;

	/**
	 * The static flag is set only after all three loads and native_init succeed, so if a load
	 * throws UnsatisfiedLinkError a later constructor tries again; the JNI library is loaded last,
	 * just before native_init is called.
	 */
	private void loadNativeLibraryIfNeeded(Context context) {
		
	    if (!NATIVE_LIBRARY_LOADED) {
	    
	        Slog.d("loadNativeLibraryIfNeeded[true]");
		
    	    String libPath = getLibraryPath(context);
    	    System.load(libPath+"/libffmpeg.so");
			System.load(libPath+"/libmmsplayer.so");
			System.load(libPath+"/libmmsplayer_jni.so");
	    
			native_init();
			
			NATIVE_LIBRARY_LOADED = true;
        } else {
            Slog.d("loadNativeLibraryIfNeeded[false]");
		}
	}
	
	private String getLibraryPath(Context context) {
		String packageName = context.getPackageName();
		
		// ApplicationInfo.nativeLibraryDir is used only above API 8; on older releases, or when
		// the package lookup fails, the path is built from the package name instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_SHARED_LIBRARY_FILES);
				String libPath = info.nativeLibraryDir;
				Slog.d("nativeLibraryDir = " + libPath);
				return libPath;
			} catch (PackageManager.NameNotFoundException e) {
				Slog.e("getApplicationInfo not found, " + packageName, e);
			}
		}
		
		return "/data/data/" + packageName + "/lib";
	}
	
	/**
	 * This directory is passed to native_setup as the player's files path.
	 */
	private String getFilePath(Context context) {
	    return context.getFilesDir().getAbsolutePath();
	}

	private EventHandler mEventHandler;
	private int mNativeContext;
	
	/**
	 * native_init is static and is called only once, from loadNativeLibraryIfNeeded; the instance
	 * methods below all act on the player that native_setup created.
	 */
	private final native void native_setup(String nativeLibraryPath, String nativeFilesPath, int outputBufferSizeInBytes, Object mediaplayer_this, int sdkInt);
	private final static native void native_init();
	private native void native_set_data_source(String url);
	private native void native_set_output_buffer_size(int outputBufferSizeInBytes);
	private native void native_prepare_async();
	private native void native_reset();
	private native void native_start();
	private native boolean native_is_playing();
	private native MediaInfo native_get_media_info();
	private native void native_release();

}
