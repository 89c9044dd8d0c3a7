/*
 * Copies each focus change into a shared Boolean state, so a composable can recolor itself while
 * focused.
 */
package ru.welnovex.connect.mvp.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangeHandler(
    private val focused: MutableState<Boolean>,
) : Function1<FocusState, Unit> {
    override operator fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
