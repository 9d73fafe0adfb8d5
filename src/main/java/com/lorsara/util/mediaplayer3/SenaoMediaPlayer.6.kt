/*
 * Lists the audio and video tracks of a stream through native FFmpeg metadata calls, loads the
 * native libraries the player links against, and holds the player's playback, timing, queue and
 * decoder-timeout state. getTrackInfo opens a metadata handle for a path, walks its streams from
 * the highest index down, reads each stream's fields by name, and turns video and audio streams
 * into IjkTrackInfo entries. LibraryLoader loads the dependency libraries and then the player
 * library, and records success in one shared flag. The instance fields below only receive starting
 * values in the shown code.
 */
package com.lorsara.util.mediaplayer3

import android.annotation.SuppressLint

class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler
{
    companion object {
        private val TAG = SenaoMediaPlayer::class.java.simpleName

        @SuppressLint("NewApi")
        fun getTrackInfo(streamPath: String): MutableList<IjkTrackInfo> {
            val infoList: MutableList<IjkTrackInfo> = ArrayList()
            // The returned handle is used only when it is greater than 0; zero or a negative value
            // skips the loop and leaves the list empty.
            val mMetaRtspUrl = FFmpegApi.ff_meta_create_with_single(streamPath)
            if (mMetaRtspUrl > 0L) {
                val nbTracks = FFmpegApi.ff_meta_get_streams_count(mMetaRtspUrl)
                // A count of 0 or less makes this range empty, so no stream is read.
                for (i in nbTracks-1 downTo 0) {
                    val isOK = FFmpegApi.ff_meta_select_stream(mMetaRtspUrl, i)
                    if (isOK >= 0) {
                        val streamContext = FFmpegApi.ff_meta_get_stream_ptr(mMetaRtspUrl)
                        if (streamContext != 0L) {
                            // Every field is read from the selected stream by its text key, and
                            // the values feed both the log lines and the track entry.
                            val streamIndex = FFmpegApi._ff_get_stream_integer(
                                streamContext,
                                "stream_index"
                            )
                            val trackType = FFmpegApi._ff_get_stream_integer(
                                streamContext,
                                "codec_type"
                            )
                            val trackCodec = FFmpegApi._ff_get_stream_integer(
                                streamContext,
                                "codec_id"
                            )
                            val trackStyle = FFmpegApi._ff_get_stream_integer(
                                streamContext,
                                "disposition"
                            )
                            val duration = FFmpegApi._ff_get_stream_long(
                                streamContext,
                                "duration"
                            )
                            val startTime = FFmpegApi._ff_get_stream_long(
                                streamContext,
                                "start_time"
                            )
                            val trackName = FFmpegApi._ff_get_stream_string(
                                streamContext,
                                "language"
                            )
                            val width = FFmpegApi._ff_get_stream_integer(
                                streamContext,
                                "width"
                            )
                            val height = FFmpegApi._ff_get_stream_integer(
                                streamContext,
                                "height"
                            )
                            // The infix and binds tighter than !=, so this tests whether the
                            // attached-picture bit is clear. With the values listed below,
                            // disposition 1 (default) is kept, and 1025 (default plus attached
                            // picture) goes to the else branch.
                            if (trackStyle and FFmpeg.AV_DISPOSITION.AV_DISPOSITION_ATTACHED_PIC !=
                                FFmpeg.AV_DISPOSITION.AV_DISPOSITION_ATTACHED_PIC
                            ) {
                                LOG.i("Stream (index $streamIndex)")
                                LOG.i("    Style: ${trackStyle}")
                                LOG.i("    Codec: ${trackCodec}")
                                LOG.i("    Type : ${trackType}")
                                LOG.i(
                                    "    Size : ${width}x${height} {start ${startTime.toFloat()/AV_TIME_BASE} sec, during ${duration.toFloat()/AV_TIME_BASE} sec}")
                                // The language string is logged only when it is non-empty.
                                if (trackName.isNotEmpty()) {
                                    LOG.i("    Name : ${trackName}")
                                }
                                /*
                                                        [
                                                        AV_DISPOSITION_DEFAULT (1 << 0) = 1
                                                        AV_DISPOSITION_DUB (1 << 1) = 2
                                                        AV_DISPOSITION_ORIGINAL (1 << 2) = 4
                                                        AV_DISPOSITION_COMMENT (1 << 3) = 8
                                                        AV_DISPOSITION_LYRICS (1 << 4) = 16
                                                        AV_DISPOSITION_KARAOKE (1 << 5) = 32
                                                        AV_DISPOSITION_FORCE (1 << 6) = 64
                                                        AV_DISPOSITION_HEARING_IMPAIRED (1 << 7) = 128
                                                        AV_DISPOSITION_VISUAL_IMPAIRED (1 << 8) = 256
                                                        AV_DISPOSITION_CLEAN_EFFECTS (1 << 9) = 512
                                                        AV_DISPOSITION_ATTACHED_PIC (1 << 10 ) = 1024
                                                        AV_DISPOSITION_TIMED_THUMBNAILS (1 << 11) = 2048
                                                        ]
                                                        */
                                when (trackType) {
                                    // The label joins the stream index, the upper-cased codec name
                                    // and the codec description. Duration is stored in seconds,
                                    // computed the same way as in the log line above.
                                    FFmpeg.AVMediaType.AVMEDIA_TYPE_VIDEO -> {
                                        // ADD video stream
                                        infoList.add(IjkTrackInfo(
                                            "Stream #${streamIndex}: ${FFmpeg.CodecId.name(trackCodec).toUpperCase()} ${FFmpeg.CodecId.desc(trackCodec)}",
                                            IjkMediaMeta.AVMediaType.MEDIA_TYPE_VIDEO,
                                            streamIndex,
                                            width,
                                            height,
                                            duration.toFloat() / AV_TIME_BASE
                                        ))
                                    }
                                    // Audio entries also pass width and height unchanged, whatever
                                    // values the stream reports for them.
                                    FFmpeg.AVMediaType.AVMEDIA_TYPE_AUDIO -> {
                                        // ADD audio stream
                                        infoList.add(IjkTrackInfo(
                                            "Stream #${streamIndex}: ${FFmpeg.CodecId.name(trackCodec).toUpperCase()} ${FFmpeg.CodecId.desc(trackCodec)}",
                                            IjkMediaMeta.AVMediaType.MEDIA_TYPE_AUDIO,
                                            streamIndex,
                                            width,
                                            height,
                                            duration.toFloat() / AV_TIME_BASE
                                        ))
                                    }
                                    else -> {
                                        // unhandled stream
                                    }
                                }
                            } else {
                                // Attached-picture streams are logged here and never added to the
                                // list.
                                LOG.i("Unsupport stream (index $streamIndex)")
                            }
                        } else {
                            // stream context invalid
                            break
                        }
                    } else {
                        // stream not found
                        break
                    }
                }
            }
            return infoList
        }
    }
    // isLoaded can be set only inside this object, and only after the player library loads. After
    // that, every later call returns true without loading again. The flag is shared across all
    // names, so once one name has loaded, a call with a different name also returns true at once.
    object LibraryLoader {
        var isLoaded = false
            private set

        /**
         * Synchronized, so concurrent callers cannot run the load sequence at the same time.
         */
        @Synchronized
        fun loadLibraries(libraryName: String): Boolean {
            if (!isLoaded) {
                LOG.i("$TAG try loading library $libraryName ...")
                // The dependencies are loaded in this listed order, before the player library.
                val deps = arrayOf("swscale", "swresample", "avutil", "avcodec", "avformat")
                for (dep in deps) {
                    try {
                        System.loadLibrary(dep)
                        LOG.d("$libraryName Loaded library: ${dep}")
                    } catch (e: SecurityException) {
                        // A SecurityException on a dependency is only logged, and the loop goes on
                        // to the next one. An UnsatisfiedLinkError ends the call with false.
                        LOG.w("$libraryName Can't load $dep")
                    } catch (e: UnsatisfiedLinkError) {
                        LOG.e("$libraryName $dep load error: $e")
                        return false
                    }
                }
                try {
                    System.loadLibrary("senaoplayer.$libraryName")
                    isLoaded = true
                } catch (e: SecurityException) {
                    // isLoaded stays false here, so the call returns false and a later call tries
                    // the whole sequence again.
                    LOG.w("$libraryName Can't load senaoplayer.$libraryName")
                } catch (e: UnsatisfiedLinkError) {
                    LOG.e("$libraryName senaoplayer.$libraryName load error: $e")
                    return false
                }
            }
            return isLoaded
        }
    }

    // Both flags start false for every new player.
    private var isPlaying = false
    private var isLooping = false

    private var mediaDecoderTimerName = "MediaCodec"
    private var currentVolume = 0
    private var startTimeStamp: Long = 0
    private var currentPlayTime: Long = 0
    // polling time
    private var preProcTimer: Long = 0
    private var checkEOFTimer: Long = 0

    // callback
    private var framerateCallback: FrameratePrinter? = null
    private var framerateFirstCallback: FrameratePrinter? = null
    private var framerateMinCallback: FramerateXMinPrinter? = null

    // configs
    // 0:FF_SEEK_FRONT, 1:FF_SEEK_BEHIND, 2:FF_SEEK_BACK
    private var mAskToSeekTime: Long = -1
    private var mAskToAudioByPass = true
    private var doSelfCheckLow = true
    // AUDIO_BY_PASS_DELAY, the two frame limits and QUEUE_FRAMECOUNT are fixed per instance and
    // are never reassigned.
    private val AUDIO_BY_PASS_DELAY = 3000L
    private val FRAME_LIMIT_MS_EMBED: Long = 100
    private val FRAME_LIMIT_MS_LAZY: Long = 20
    private val QUEUE_FRAMECOUNT = 64
    // MSG_TIME_SIZE is tied to QUEUE_FRAMECOUNT, so msgTimeTable has the same 64 slots as
    // msgLockTable and msgSeqArray.
    private val MSG_TIME_SIZE = QUEUE_FRAMECOUNT

    // The state codes run from -1 to 5, and mFSM starts at FSM_STATE_ANY (-1).
    private val FSM_STATE_ANY = -1
    private val FSM_STATE_WAIT_CONNECT = 0
    private val FSM_STATE_WAIT_RENDER = 1
    private val FSM_STATE_RENDERING = 2
    private val FSM_STATE_WAIT_CLOSED = 3
    private val FSM_STATE_CLOSED = 4
    private val FSM_STATE_WARNING = 5

    // Both expected and reserved frame sizes start at -1.
    private var mFrameSizeExpect = -1
    private var mFrameSizeReserve = -1
    private var mFSM = FSM_STATE_ANY
    private var mHandler: FFHandler? = null

    private var flagUseSingleAudioTeack = false
    private var mpParamDisableHEVC = false
    // average frame size
    private var avgFrameSize = 100000

    private var mAverage = 0

    private var msgTimeIdx = 0
    // The three queue tables are allocated once at this size and start zero-filled. Their index
    // fields, msgTimeIdx and msgFIdx, start at 0.
    private val msgTimeTable = LongArray(MSG_TIME_SIZE)
    private var msgFIdx = 0
    private val msgLockTable = IntArray(QUEUE_FRAMECOUNT)
    // The sequence number starts at 1, while every msgSeqArray slot starts at 0.
    private var msgSeqNo = 1
    private val msgSeqArray = LongArray(QUEUE_FRAMECOUNT)


    // Both output timeouts start at 0L.
    private var hwdec_out_TimeoutUs = 0L
    private var hwdec_key_out_TimeoutUs = 0L

    // Each table has 10 slots, and every slot is filled with -1 at construction; hwdecError starts
    // at 0.
    private val hwdecDequeueTimeoutTable = IntArray(10) { -1 }
    private val hwdecQueueTimeoutTable = IntArray(10) { -1 }
    private var hwdecError = 0
}
