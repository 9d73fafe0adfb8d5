package com.lorsara.util.mediaplayer3

/**
 * Runs a started player's native reader, which blocks until the stream stops, fails or ends;
 * playing ends with it.
 */
internal class ReadFileThread(private val player: SenaoMediaPlayer) : Thread("ReadFileThread") {
    override fun run() {
        player.m_bIsReadStarted = true
        player.nativePlay()
        player.m_bIsReadStarted = false
        player._isPlaying = false
    }
}
