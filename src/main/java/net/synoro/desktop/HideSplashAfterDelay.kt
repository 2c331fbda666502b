/*
 * Suspends for 1400 milliseconds, then sets the splash flag false.
 */
package net.synoro.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideSplashAfterDelay(showSplash: MutableState<Boolean>) {
    delay(1400)
    showSplash.value = false
}
