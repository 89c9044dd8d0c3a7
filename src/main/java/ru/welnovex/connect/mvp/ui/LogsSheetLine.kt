/*
 * Renders one log entry from a list as small monospace text in the secondary color.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import ru.welnovex.connect.mvp.ui.theme.PulseTextSecondary

@Composable
fun LazyItemScope.LogsSheetLine(logs: List<String>, index: Int) {
    // Index must be valid for logs; each call shows one entry.
    Text(text = logs[index], color = PulseTextSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 14.sp)
}
