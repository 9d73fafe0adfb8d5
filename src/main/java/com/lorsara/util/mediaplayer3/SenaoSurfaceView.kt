/*
 * Shows a player's video in a SurfaceView by handing the work to one SenaoRenderer, which is
 * registered as the holder's callback when the view is built. init, release and window attach and
 * detach are passed on to it, so the view itself draws nothing.
 */
package com.lorsara.util.mediaplayer3

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

/**
 * The SurfaceView a player draws on (playback of a downloaded clip): its SenaoRenderer listens to
 * the view's SurfaceHolder.
 */
class SenaoSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs), SenaoMediaPlayer.SenaoView, SenaoMediaPlayer.SenaoViewControl {
    override val renderer = SenaoRenderer()
    override val controller: SenaoMediaPlayer.SenaoViewControl get() = this
    override val view: View get() = this

    init {
        holder.addCallback(renderer)
    }

    override fun init(arrayId: Int, model: SenaoMediaPlayer.GLModel, type: SenaoMediaPlayer.GLType, callback: EglHelper.RendererEventCallback) {
        renderer.setGLModel(model)
        renderer.prepare(arrayId, callback)
    }

    override fun hasSoftDecoders() = true

    override fun release() {
        renderer.exit()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        renderer.onWindowAttached()
    }

    override fun onDetachedFromWindow() {
        // The renderer hears of a detach before SurfaceView's own teardown runs, while it hears of
        // an attach only after super has finished.
        renderer.onWindowDetached()
        super.onDetachedFromWindow()
    }
}
