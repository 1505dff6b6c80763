package io.priratia.feedstand.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer's close call returns; call from a coroutine scope.
 */
internal suspend fun DrawerState.close3() = close()
