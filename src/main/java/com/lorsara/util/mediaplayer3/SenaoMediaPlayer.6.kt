package com.lorsara.util.mediaplayer3

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat

class SenaoMediaPlayer : EglHelper.RendererEventCallback, SenaoRenderer.SenaoPlayerGLHandler
{
    companion object {
        private val TAG = SenaoMediaPlayer::class.java.simpleName
        private var DEBUG: Boolean = BuildConfig.DEBUG
        /**
         * Verbose logging starts on only in debug builds. setVerboseMode can override it either
         * way.
         */
        private var VERBOSE: Boolean = true && BuildConfig.DEBUG

        internal var libraryName = ""

        // hardw codec settings
        private var HW_DEC_OUTPUT_TIMEOUT = 0
        private var CODEC_TYPE_SPS = 0
        private var CODEC_TYPE_PPS = 0
        private var CODEC_TYPE_FRAME_DATA = 0
        private var CODEC_TYPE_FRAME_PARTIAL = 0

        fun setDebugMode(b: Boolean) {
            DEBUG = b
        }

        fun isDebugMode(): Boolean {
            return DEBUG
        }

        fun setVerboseMode(b: Boolean) {
            VERBOSE = b
        }

        fun isVerboseMode(): Boolean {
            return VERBOSE
        }

        @SuppressLint("NewApi")
        fun isHwdecSupported(): Boolean {
            // Probes for any regular decoder that accepts 1280x720 AVC; a null result means none.
            // These MediaCodecList calls need API 21.
            return MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)) != null
        }

        @SuppressLint("NewApi")
        fun getTrackInfo(streamPath: String): MutableList<IjkTrackInfo> {
            val infoList: MutableList<IjkTrackInfo> = ArrayList()
            val mMetaRtspUrl = FFmpegApi.ff_meta_create_with_single(streamPath)
            // A non-positive handle means the source could not be opened, and an empty list is
            // returned.
            if (mMetaRtspUrl > 0L) {
                val nbTracks = FFmpegApi.ff_meta_get_streams_count(mMetaRtspUrl)
                // Streams are visited from the highest index down, so the list comes back in
                // reverse stream order. A failed select or a null stream pointer breaks out and
                // keeps what was already collected, so lower-index streams are skipped.
                for (i in nbTracks-1 downTo 0) {
                    val isOK = FFmpegApi.ff_meta_select_stream(mMetaRtspUrl, i)
                    if (isOK >= 0) {
                        val streamContext = FFmpegApi.ff_meta_get_stream_ptr(mMetaRtspUrl)
                        if (streamContext != 0L) {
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
                            // Streams flagged as attached pictures, such as cover art, are logged
                            // and left out of the list.
                            if (trackStyle and FFmpeg.AV_DISPOSITION.AV_DISPOSITION_ATTACHED_PIC !=
                                FFmpeg.AV_DISPOSITION.AV_DISPOSITION_ATTACHED_PIC
                            ) {
                                LOG.i("Stream (index $streamIndex)")
                                LOG.i("    Style: ${trackStyle}")
                                LOG.i("    Codec: ${trackCodec}")
                                LOG.i("    Type : ${trackType}")
                                LOG.i(
                                    "    Size : ${width}x${height} {start ${startTime.toFloat()/AV_TIME_BASE} sec, during ${duration.toFloat()/AV_TIME_BASE} sec}")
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
                                    // Audio entries carry whatever width and height the stream
                                    // reports.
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
    object LibraryLoader {
        var isLoaded = false
            private set

        /**
         * Synchronized so concurrent callers cannot load twice. After success, every later call
         * returns true at once, whatever libraryName it passes.
         */
        @Synchronized
        fun loadLibraries(libraryName: String): Boolean {
            if (!isLoaded) {
                LOG.i("$TAG try loading library $libraryName ...")
                // The FFmpeg libraries are loaded one by one, in this order, before the player
                // library.
                val deps = arrayOf("swscale", "swresample", "avutil", "avcodec", "avformat")
                for (dep in deps) {
                    try {
                        System.loadLibrary(dep)
                        LOG.d("$libraryName Loaded library: ${dep}")
                    } catch (e: SecurityException) {
                        // A SecurityException on a dependency is only logged, and loading goes on
                        // with the next one.
                        LOG.w("$libraryName Can't load $dep")
                    } catch (e: UnsatisfiedLinkError) {
                        LOG.e("$libraryName $dep load error: $e")
                        // A link error aborts with isLoaded still false, so the next call retries
                        // the whole list.
                        return false
                    }
                }
                try {
                    // System.loadLibrary maps this to libsenaoplayer.<libraryName>.so.
                    System.loadLibrary("senaoplayer.$libraryName")
                    isLoaded = true
                } catch (e: SecurityException) {
                    // A SecurityException here also leaves isLoaded false, so false is returned.
                    LOG.w("$libraryName Can't load senaoplayer.$libraryName")
                } catch (e: UnsatisfiedLinkError) {
                    LOG.e("$libraryName senaoplayer.$libraryName load error: $e")
                    return false
                }
            }
            return isLoaded
        }
    }

    private var isPlaying = false
    private var isLooping = false
    private var isStopping = false
    internal var isReleasing = false

    private var doubleNalu = false
    private var isHwReady = false
    private var frame1stkey = false

    private var mediaDecoderTimerName = "MediaCodec"
    private var mediaCodec: MediaCodec? = null
    private var mediaBufferInfo: MediaCodec.BufferInfo? = null
    private var currentVolume = 0
    private var startTimeStamp: Long = 0
    private var currentPlayTime: Long = 0
    // render info
    private var mRenderer: SenaoRenderer? = null
    private var outputFormat: MediaFormat? = null
    private var outYW = 0
    private var outYH = 0
    private var outUVW = 0
    private var outUVH = 0
    private var totalGot: Long = 0
    private var inFail: Long = 0
    private var outFail: Long = 0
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
    private val AUDIO_BY_PASS_DELAY = 3000L
    private val FRAME_LIMIT_MS_EMBED: Long = 100
    private val FRAME_LIMIT_MS_LAZY: Long = 20
    private val QUEUE_FRAMECOUNT = 64
    private val MSG_TIME_SIZE = QUEUE_FRAMECOUNT

    private val FSM_STATE_ANY = -1
    private val FSM_STATE_WAIT_CONNECT = 0
    private val FSM_STATE_WAIT_RENDER = 1
    private val FSM_STATE_RENDERING = 2
    private val FSM_STATE_WAIT_CLOSED = 3
    private val FSM_STATE_CLOSED = 4
    private val FSM_STATE_WARNING = 5

    private var mFrameSizeExpect = -1
    private var mFrameSizeReserve = -1
    // Starts in the catch-all state until the player moves it on.
    private var mFSM = FSM_STATE_ANY
    private var mHandler: FFHandler? = null

    private var flagUseSingleAudioTeack = false
    private var mpParamDisableHEVC = false
    // average frame size
    private var avgFrameSize = 100000

    private var mAverage = 0

    private var mArrayId = 0
    private var msgTimeIdx = 0
    private val msgTimeTable = LongArray(MSG_TIME_SIZE)
    private var msgFIdx = 0
    private val msgLockTable = IntArray(QUEUE_FRAMECOUNT)
    private var msgSeqNo = 1
    private val msgSeqArray = LongArray(QUEUE_FRAMECOUNT)

    private var hwdecTimeout: Long = 0
    private var hwdecKeyTimeout: Long = 0
    private var hwdec_out_TimeoutUs = 0L
    private var hwdec_key_out_TimeoutUs = 0L

    private val hwdecDequeueTimeoutTable = IntArray(10) { -1 }
    private val hwdecQueueTimeoutTable = IntArray(10) { -1 }
    private var hwdecError = 0

    private var yuvRate = 0f
    private var isPreviewOn = false
    @SuppressLint("NewApi")
    private fun renderHwFrame(ptr: ByteArray, sizeReal: Int, yw: Int, yh: Int, uvw: Int, uvh: Int) {
        // Decoding is serialized on this instance. isHwReady and isStopping are checked under the
        // same lock.
        synchronized(this) {
            if (isHwReady && !isStopping) {
                var offset = 0
                var flags = 0
                // Counts every unit handed in while ready, including ones dropped below.
                totalGot++
                val frameType = ptr[4].toInt() and 0x1f
                if (frameType == CODEC_TYPE_FRAME_PARTIAL) {
                    // set flag
                    flags = MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                } else if (frameType == CODEC_TYPE_FRAME_DATA) {
                    // set flag
                    flags = MediaCodec.BUFFER_FLAG_KEY_FRAME
                    // log
                    if (DEBUG) LOG.d(libraryName, "[$mArrayId] render frame IDR")
                } else if (frameType == CODEC_TYPE_SPS || frameType == CODEC_TYPE_PPS) {
                    // log
                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] render frame SPS/PPS (${sizeReal})")
                    }
                    // get end offset of PPS
                    var tmp = 0
                    // Each pass moves offset past one more NAL unit: two units normally, four when
                    // doubleNalu is set. It stops early once getNALUOffset no longer returns a
                    // position beyond the current one.
                    val limit = if (doubleNalu) 4 else 2
                    for (i in 0 until limit) {
                        tmp = getNALUOffset(ptr, offset+4, sizeReal)
                        if (tmp > offset) {
                            // set new offset
                            offset = tmp
                        } else {
                            break
                        }
                    }
                    // No NAL boundary was found, so the unit cannot be split. The call drops it
                    // without counting it in inFail.
                    if (offset == 0) {
                        if (DEBUG) {
                            LOG.e(libraryName, "[$mArrayId] render frame parse SPS/PPS offset failed: $limit")
                            LOG.d(libraryName, getHexString(ptr,0, 16))
                        }
                        return
                    }
                    // new partial info
                    val _frameType = ptr[offset+4].toInt() and 0x1f
                    flags = if (_frameType == CODEC_TYPE_FRAME_DATA) {
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    } else if (_frameType == CODEC_TYPE_FRAME_PARTIAL) {
                        MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                    } else {
                        0
                    }
                    if (DEBUG) {
                        LOG.d(libraryName, "[$mArrayId] render offset=$offset flags=$flags after SPS/PPS (${sizeReal - offset})")
                    }
                } else {
                    if (VERBOSE) {
                        LOG.d(libraryName, "[$mArrayId] render frame sized $sizeReal")
                    }
                }
                // check key frame
                if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    if (DEBUG) LOG.d(libraryName, "[$mArrayId] get key frame.")
                    // mRenderer must be set whenever isHwReady is true, or this throws.
                    if (mRenderer!!.frameKeyed == false) {
                        mRenderer!!.frameKeyed = true
                        frame1stkey = true
                    }
                } else if (mRenderer!!.frameKeyed == false) {
                    if (flags == MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) {
                        if (DEBUG) LOG.i(libraryName, "[$mArrayId] no first key frame, continue anyway.")
                    } else {
                        if (DEBUG) LOG.i(libraryName, "[$mArrayId] not video frame ($flags), rendering aborted.")
                        inFail++
                        return
                    }
                }
                // get timeout
                val timeout = if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) hwdecKeyTimeout else hwdecTimeout
                // get input buffer
                var inIndex = try {
                    // An IllegalStateException is handled like "no buffer free", so it also lands
                    // in inFail below.
                    mediaCodec!!.dequeueInputBuffer(timeout)
                } catch (e: IllegalStateException) {
                    LOG.e(libraryName, "[$mArrayId] media codec dequeue input buffer failed!")
                    -1
                }
                // check valid
                if (inIndex < 0) {
                    if (VERBOSE) {
                        LOG.w(libraryName, "[$mArrayId] fail to get render input buffer${if (flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) " (key)" else ""}!")
                    }
                    inFail++
                    return
                }
                // fill data
                try {
                    var buf = mediaCodec!!.getInputBuffer(inIndex)
                    if (buf == null) {
                        if (VERBOSE) {
                            LOG.e(libraryName, "fails to get input buffer [$inIndex]!")
                        }
                        inFail++
                        return
                    } else {
                        buf.clear()
                        // Copies sizeReal - offset bytes starting at offset. For example, sizeReal
                        // 5000 with parameter sets ending at 60 queues 4940 bytes with
                        // presentation time 0.
                        buf.put(ptr, offset, sizeReal - offset)
                        mediaCodec!!.queueInputBuffer(inIndex, 0, sizeReal - offset, 0, flags)
                    }
                } catch (e: IllegalStateException) {
                    LOG.e(libraryName, "[$mArrayId] media codec queue input buffer failed!")
                    return
                }
                // set once an output buffer has been released during this call
                var released = false
                // decoding processing
                do {
                    // get output buffer
                    var outIndex = 0
                    // Each pass takes one output buffer. Every INFO_* code is negative, so the
                    // loop also ends after a format or buffer change, not only after "try again".
                    try {
                        // With a timeout of 0 this returns at once instead of blocking while the
                        // lock is held.
                        outIndex = mediaCodec!!.dequeueOutputBuffer(mediaBufferInfo!!, HW_DEC_OUTPUT_TIMEOUT.toLong())
                    } catch (e: IllegalStateException) {
                        LOG.e(libraryName, "[$mArrayId] media codec dequeue output buffer failed!")
                        return
                    }
                    // check valid
                    if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // no need to do anything
                        if (DEBUG) LOG.d(
                            libraryName,
                            "[$mArrayId] INFO_OUTPUT_BUFFERS_CHANGED"
                        )
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // update render output format
                        yuvRate = yw.toFloat() / uvw.toFloat()
                        try {
                            outputFormat = mediaCodec!!.outputFormat
                        } catch (e: IllegalStateException) {
                            LOG.e(libraryName, "[$mArrayId] media codec get output format failed!")
                            return
                        }
                        outYW = outputFormat!!.getInteger(MediaFormat.KEY_WIDTH)
                        outYH = outputFormat!!.getInteger(MediaFormat.KEY_HEIGHT)
                        // The Y:UV width ratio of the input scales the codec's reported size. For
                        // example, yw 1920 and uvw 960 give a ratio of 2.0, so an output width of
                        // 1920 gives outUVW 960. If uvw is 0 the ratio is Infinity and both UV
                        // sizes become 0.
                        outUVW = (outYW.toFloat() / yuvRate).toInt()
                        outUVH = (outYH.toFloat() / yuvRate).toInt()
                        // log format
                        if (DEBUG) LOG.d(
                            libraryName,
                            "[$mArrayId] INFO_OUTPUT_FORMAT_CHANGED (${outYW}x$outYH) format : $outputFormat"
                        )
                    } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // An empty output queue only counts as a failure when nothing was drained
                        // during this call.
                        if (!released) {
                            if (VERBOSE) {
                                LOG.d(libraryName, "[$mArrayId] INFO_TRY_AGAIN_LATER: ${mediaBufferInfo!!.flags}")
                            }
                            outFail++
                        }
                    } else if (outIndex < 0) {
                        if (DEBUG) LOG.d(libraryName, "[$mArrayId] illegal output buffer index $outIndex: ${mediaBufferInfo!!.flags}")
                        // Any other negative index ends the call and counts in outFail.
                        outFail++
                        return
                    } else {
                        val flags = mediaBufferInfo!!.flags
                        try {
                            if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                if (DEBUG) {
                                    // log
                                    LOG.w(libraryName, "[$mArrayId] init for SPS/PPS!")
                                }
                                // no output for SPS/PPS
                                mediaCodec!!.releaseOutputBuffer(outIndex, true)
                            } else if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                if (DEBUG) LOG.w(
                                    libraryName,
                                    "[$mArrayId] meet end of stream, stop now..."
                                )
                                // meet end of stream, stop now
                                mediaCodec!!.releaseOutputBuffer(outIndex, true)
                                // The stop runs 500 ms later through the renderer timer, after
                                // this call has returned, rather than from inside the locked
                                // decode path.
                                startRendererTimer("later stop", Runnable {
                                    stop(false)
                                }, 500)
                                return
                            } else {
                                if (VERBOSE) LOG.d(
                                    libraryName,
                                    "[$mArrayId] release buffer [$outIndex] ... (${if (isPreviewOn) "on" else "off"})"
                                )
                                try {
                                    // The frame goes to the output surface only while preview is
                                    // on. Otherwise the buffer is handed back without being shown.
                                    mediaCodec!!.releaseOutputBuffer(outIndex, isPreviewOn)
                                } catch (e: IllegalStateException) {
                                    LOG.e(libraryName, "[$mArrayId] media codec release output buffer 3 failed!")
                                    return
                                }
                            }
                        } catch (e: IllegalStateException) {
                            LOG.e(libraryName, "[$mArrayId] media codec release output buffer failed!")
                            return
                        }
                        released = true
                    }
                } while (!isReleasing && outIndex >= 0)
            } else {
                LOG.w(libraryName, "[$mArrayId] hw codec stopped!")
            }
        }
    }
    private fun notifyWindowAndStop() {
        return // todo: meet end stream...
    }


}
