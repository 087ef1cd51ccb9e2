package com.example.dialatripdriver.sceens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class StartWaitingButtonContent(
	private val isUpdatingTrip: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
	/**
	 * Reading isUpdatingTrip here ties this label to the flag, so Compose redraws it whenever the
	 * flag changes.
	 */
	@Composable
	override fun invoke(scope: RowScope) {
		// Shows the busy text while the click handler is blocking further taps.
		Text(
			text = if (isUpdatingTrip.value) "Please wait..." else "Start Waiting"
		)
	}
}
