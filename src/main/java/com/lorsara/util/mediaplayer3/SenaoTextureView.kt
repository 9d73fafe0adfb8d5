/*
 * Shows a player's video in a TextureView by handing the work to one SenaoRenderer. The renderer
 * becomes the view's SurfaceTextureListener when the view is built, so it learns when the texture
 * becomes available, changes size or is destroyed. init, release and window attach and detach are
 * passed on to it.
 */
package com.lorsara.util.mediaplayer3

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

/**
 * The TextureView a player draws on (live view, multi-view): its SenaoRenderer listens to the
 * view's SurfaceTexture.
 */
class SenaoTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs), SenaoMediaPlayer.SenaoView, SenaoMediaPlayer.SenaoViewControl {
    override val renderer = SenaoRenderer()
    override val controller: SenaoMediaPlayer.SenaoViewControl get() = this
    override val view: View get() = this

    init {
        surfaceTextureListener = renderer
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
        // The renderer is told of the detach before TextureView's own detach, the reverse of the
        // attach order above.
        renderer.onWindowDetached()
        super.onDetachedFromWindow()
    }
}
