/*
 * Disables the given view when an animation starts and enables it again when the animation ends,
 * blocking input during the animation.
 */
package com.ixladex.emojiratingbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class DisableViewDuringAnimationListener internal constructor(private val view: View) :
    AnimatorListenerAdapter() {

    override fun onAnimationStart(animation: Animator) {
        view.isEnabled = false
    }

    override fun onAnimationEnd(animation: Animator) {
        view.isEnabled = true
    }
}
