/*
 * Shows a subscription action as a call-to-action button whose tap logs the action and opens the
 * action sheet.
 */
package ru.welnovex.connect.mvp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.SubscriptionAction

@Composable
fun LazyItemScope.ServerActionItem(action: SubscriptionAction, showActionSheet: MutableState<Boolean>) {
    ActionCtaButton(action.label) {
        // A missing context is logged as a dash.
        VpnController.log("[action] тап по кнопке «${action.label}» (context=${action.context ?: "—"})")
        showActionSheet.value = true
    }
}
