package app.rial.sample

import androidx.compose.runtime.MutableState

/**
 * Click handler that selects tab 3 by writing index 3 into selectedTab.
 */
internal class SelectTab3(
        private val selectedTab: MutableState<Int>
        ) : Function0<Unit> {
    /**
     * Each call rewrites the same index, so repeated taps are harmless.
     */
    override operator fun invoke() {
            // Setter of the delegated selectedTab state in RialSampleApp.
            MainActivity.setSelectedTab(selectedTab, 3)
        }
}
