package app.ui

import android.animation.ValueAnimator
import com.echo.client.Icon3DView

// each spin angle is scale * progress^power
class IconAnimatorUpdateListener(val view: Icon3DView, val x1: Float, val x2: Float, val y1: Float, val y2: Float, val z1: Float, val z2: Float) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // With value 0.5, power 2 and scale 360, the angle is 90. The animated value must be a
        // Float.
        val value = (animator.getAnimatedValue() as Float).toDouble()
        val t = Math.pow(value, x2.toDouble())
        view.spinX = t.toFloat() * x1
        view.spinY = Math.pow(value, y2.toDouble()).toFloat() * y1
        view.spinZ = Math.pow(value, z2.toDouble()).toFloat() * z1
        view.requestRender()
    }
}
