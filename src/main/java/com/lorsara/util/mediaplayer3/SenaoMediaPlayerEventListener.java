/*
 * Callbacks a player sends: playback progress, numbered events with a message, finished recordings
 * and snapshots as Uris, and screen-mask changes.
 */
package com.lorsara.util.mediaplayer3;

import android.net.Uri;

public interface SenaoMediaPlayerEventListener {
    void onPlayerProgressUpdate(long progress, long duration, boolean isPlaying, boolean isFinished, SenaoMediaPlayer player);

    void onPlayerEventReceived(int event, String message, SenaoMediaPlayer player);

    void onPlayerRecordingFinished(Uri uri);

    void onPlayerSnapshotFinished(Uri uri);

    void onPlayerScreenMask(boolean masked);
}
