/*
 * Receives the format settings and raw byte chunks of live video and audio, and reports whether
 * the video or audio queue is empty.
 */
package com.lorsara.util.mediaplayer3;

public interface SenaoMediaPlayerLiveStreamHandler {
    void onLiveVideoConfig(SenaoMediaPlayer.LiveImageFormat format);

    void onLiveVideoUpdate(byte[] data, int length);

    void onLiveAudioConfig(SenaoMediaPlayer.LiveSoundFormat format, int sampleRate, int channelCount, int bitsPerSample);

    void onLiveAudioUpdate(byte[] data, int length);

    boolean isLiveQueueEmpty(boolean isVideo);
}
