/*
 * Cleanup returned to a DisposableEffect: on dispose, when the effect leaves composition or its
 * keys change, it detaches the given observer from the owner's lifecycle.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SettingsObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
