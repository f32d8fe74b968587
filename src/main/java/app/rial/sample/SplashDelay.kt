package app.rial.sample

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Hides the splash once after 2.5 seconds; cancelling the coroutine earlier leaves it showing.
 */
internal suspend fun splashDelay(showSplash: MutableState<Boolean>) {
    // Suspends without blocking the thread, so composition keeps running meanwhile.
    delay(timeMillis = 2_500L)
    // Setter of the delegated showSplash state in RialSampleApp.
    MainActivity.setShowSplash(showSplash, false)
}
