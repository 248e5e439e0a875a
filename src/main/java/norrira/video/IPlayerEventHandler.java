/*
 * Callbacks through which a video player reports a network error, the start of playback and a
 * stop.
 */
package norrira.video;

/**
 * 播放器事件回调
 */
public interface IPlayerEventHandler {
	void playerNetworkError();

	void playerPlaying();

	void playerStopped();
}
