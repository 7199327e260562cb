package com.obtalor.riderchat.ui.compose

import android.app.Activity
import android.view.View

import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * RiderArchitectureStatusCard in a ComposeView for the plain Activity's view pages. Compose looks
 * for a lifecycle and a saved-state owner at the window's root, which a plain Activity lacks: the
 * decor view gets one, resumed until the window's views are detached.
 */
fun architectureStatusCardView(activity: Activity): ComposeView {
    val root = activity.window.decorView
    if (root.findViewTreeLifecycleOwner() == null) {
        val owner = object : SavedStateRegistryOwner {
            val registry = LifecycleRegistry(this)
            val controller = SavedStateRegistryController.create(this)
            override val lifecycle: Lifecycle get() = registry
            override val savedStateRegistry: SavedStateRegistry get() = controller.savedStateRegistry
        }
        owner.controller.performRestore(null)
        owner.registry.currentState = Lifecycle.State.RESUMED
        root.setViewTreeLifecycleOwner(owner as LifecycleOwner)
        root.setViewTreeSavedStateRegistryOwner(owner)
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {}
            override fun onViewDetachedFromWindow(view: View) {
                owner.registry.currentState = Lifecycle.State.DESTROYED
            }
        })
    }
    return ComposeView(activity).apply { setContent { RiderChatComposeTheme { RiderArchitectureStatusCard() } } }
}
