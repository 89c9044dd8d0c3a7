/*
 * Renders one log line of a lazy list as focusable text for remote navigation. Row 0 also takes
 * the shared focus requester so the screen can focus it first. A remembered flag, written by
 * FocusChangeHandler, switches the text between white and muted.
 */
package ru.welnovex.connect.mvp.tv

import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LogListItem(
    private val items: List<String>,
    private val firstFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Starts false and survives recomposition of this row; FocusChangeHandler updates it.
        val focused = remember { mutableStateOf(false) }
        // onFocusChanged comes before focusable so it sees the focus target that focusable adds.
        Text(
            item,
            Modifier.fillMaxWidth()
                .then(if (index == 0) Modifier.focusRequester(firstFocus) else Modifier)
                .onFocusChanged(remember { FocusChangeHandler(focused) })
                .focusable()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = if (focused.value) Color.White else TvTextMuted,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
