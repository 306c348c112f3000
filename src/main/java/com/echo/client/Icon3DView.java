/*
 * A GL surface that draws an icon through IconRenderer on OpenGL ES 2, redrawing only on request,
 * with spin angles and an optional ValueAnimator; the animator is cancelled when the view leaves
 * the window.
 */
package com.echo.client;

import android.animation.ValueAnimator;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import kotlin.random.Random;

import app.ui.IconRenderer;

public final class Icon3DView extends GLSurfaceView {
    public static final int defaultMode;
    /**
     * Volatile so writes from one thread are seen by another, such as the GL render thread.
     */
    public volatile float spinX;
    public volatile float spinY;
    public volatile float spinZ;
    public ValueAnimator spinAnimator;

    static {
        defaultMode = 0;
    }

    public Icon3DView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(new IconRenderer(this, context));
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    // Whole turns between min and max inclusive, with a random sign, in degrees.
    public static final float randomSpinDegrees(int min, int max) {
        Random.Default.getClass();
        Random randomSource = Random.Default;
        // nextInt's upper bound is exclusive, hence max + 1; e.g. min 1, max 3 with a false coin
        // gives one of -360, -720 or -1080.
        return randomSource.nextInt(min, max + 1) * (!randomSource.nextBoolean() ? -1 : 1) * 360.0f;
    }

    public final boolean getSpinning() {
        ValueAnimator valueAnimator = this.spinAnimator;
        if (valueAnimator == null || !valueAnimator.isRunning()) {
            return false;
        }
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        ValueAnimator valueAnimator = this.spinAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
