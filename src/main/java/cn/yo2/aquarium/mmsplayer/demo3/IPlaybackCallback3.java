package cn.yo2.aquarium.mmsplayer.demo3;

import com.seltalix.media.MmsPlayer;

/**
 * Receives PlaybackService3 player events in the same process, called in registration order.
 */
public interface IPlaybackCallback3 {
	/**
	 * Called when the MmsPlayer has successfully prepared the media for
	 * playback.
	 */
	void onPrepared(MmsPlayer.MediaInfo info);

	void onError(int what, int extra);

	void onCompletion();

	void onBufferingUpdate(int percent);

	void onBufferingComplete();
}
