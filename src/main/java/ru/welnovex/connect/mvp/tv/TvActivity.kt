/*
 * Hosts the TV screen: it renders TvApp inside PulseTheme and turns the connect, disconnect and
 * server-tap callbacks into start intents for WelnovexVpnService. Connecting first asks
 * VpnService.prepare for user consent, and only an OK result from the permission screen reaches
 * startVpn, while a refusal sets VpnController to ERROR. The selected server is kept in
 * MainViewModel, so a tap updates the selection before connecting.
 */
package ru.welnovex.connect.mvp.tv

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import ru.welnovex.connect.mvp.MainViewModel
import ru.welnovex.connect.mvp.VpnController
import ru.welnovex.connect.mvp.model.ServerProfile
import ru.welnovex.connect.mvp.ui.theme.PulseTheme
import ru.welnovex.connect.mvp.vpn.WelnovexVpnService

class TvActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()

    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            startVpn()
        } else {
            VpnController.setState(VpnController.State.ERROR)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            PulseTheme {
                TvApp(
                    vm,
                    { onConnectClicked() },
                    { onDisconnectClicked() },
                    { server -> onServerTapped(server) },
                )
            }
        }
    }

    private fun onServerTapped(server: ServerProfile) {
        // Placeholder entries never change the selection or start a connection.
        if (server.isPlaceholder) return

        val currentState = VpnController.state.value

        // Tapping the server that is already active does nothing
        if ((currentState == VpnController.State.CONNECTED || currentState == VpnController.State.CONNECTING)
            && server.id == vm.data.value.selectedServerId
        ) return

        // The selection is stored before connecting, so a different server tapped while connected
        // goes straight to onConnectClicked.
        vm.selectServer(server.id)
        onConnectClicked()
    }

    private fun onConnectClicked() {
        VpnController.log("TV: Connect")
        // A null intent means consent was already granted, so the service starts at once without a
        // permission screen.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            startVpn()
        }
    }

    private fun startVpn() {
        // Any ping in progress is cancelled before the connect command is sent.
        vm.cancelPing()
        val intent = Intent(this, WelnovexVpnService::class.java).apply {
            action = WelnovexVpnService.ACTION_CONNECT
        }
        ContextCompat.startForegroundService(this, intent)
    }

    private fun onDisconnectClicked() {
        VpnController.log("TV: Disconnect")
        val intent = Intent(this, WelnovexVpnService::class.java).apply {
            action = WelnovexVpnService.ACTION_DISCONNECT
        }
        // Disconnect uses plain startService, while connect uses startForegroundService.
        startService(intent)
    }
}
