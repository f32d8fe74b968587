package app.rial.sample

import androidx.compose.runtime.MutableState

/**
 * Click handler that selects tab 1 by writing index 1 into selectedTab.
 */
internal class SelectTab1(
        private val selectedTab: MutableState<Int>
        ) : Function0<Unit> {
    /**
     * Each call rewrites the same index, so repeated taps are harmless.
     */
    override operator fun invoke() {
            // Setter of the delegated selectedTab state in RialSampleApp.
            MainActivity.setSelectedTab(selectedTab, 1)
        }
}
