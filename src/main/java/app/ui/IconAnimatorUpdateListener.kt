/*
 * Turns each frame's animated progress into spin angles on an Icon3DView and requests a redraw. A
 * power above 1 makes that axis start slowly and then speed up. Example: progress 0.5, power 2 and
 * 360 degrees give 90.
 */
package app.ui

import android.animation.ValueAnimator
import com.echo.client.Icon3DView

// each spin angle is scale * progress^power
class IconAnimatorUpdateListener(val view: Icon3DView, val xDegrees: Float, val xPower: Float, val yDegrees: Float, val yPower: Float, val zDegrees: Float, val zPower: Float) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val value = (animator.getAnimatedValue() as Float).toDouble()
        val t = Math.pow(value, xPower.toDouble())
        view.spinX = t.toFloat() * xDegrees
        view.spinY = Math.pow(value, yPower.toDouble()).toFloat() * yDegrees
        view.spinZ = Math.pow(value, zPower.toDouble()).toFloat() * zDegrees
        view.requestRender()
    }
}
