package app.rial.sample

import androidx.compose.runtime.MutableState

/**
 * Click handler that selects tab 0 by writing index 0 into selectedTab.
 */
internal class SelectTab0(
        private val selectedTab: MutableState<Int>
        ) : Function0<Unit> {
    /**
     * Each call rewrites the same index, so repeated taps are harmless.
     */
    override operator fun invoke() {
            // Setter of the delegated selectedTab state in RialSampleApp.
            MainActivity.setSelectedTab(selectedTab, 0)
        }
}
