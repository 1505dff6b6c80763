package io.priratia.feedstand

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes [observer] from the lifecycle of [lifecycleOwner] when the enclosing effect is disposed.
 */
internal class DisposeObserver(
	private val lifecycleOwner: LifecycleOwner,
	private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
	/**
	 * Pairs with the addObserver call in the effect; without it the observer outlives the
	 * composable and keeps receiving lifecycle events.
	 */
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
	}
}
