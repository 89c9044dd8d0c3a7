package ru.welnovex.connect.mvp

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.welnovex.connect.mvp.util.Redact

/**
 * Контроллер VPN. Владеет состоянием подключения, ошибками и стримом логов.
 */
object VpnController {

    enum class State {
        DISCONNECTED, DISCONNECTING, CONNECTING, CONNECTED, ERROR
    }

    /**
     * Результат проверки самого туннеля: «VPN поднят (state=CONNECTED)» ≠ «VPN
     * реально пропускает трафик».
     * UNKNOWN — вердикта ещё нет. Сбрасывается в UNKNOWN при
     * любом уходе из CONNECTED (setState), поэтому не протечёт стухший вердикт прошлой
     * сессии.
     */
    enum class TunnelHealth {
        UNKNOWN, OK, UNSTABLE
    }

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * True если эту сессию отозвали. Ставится через [setRevoked], снимается также, когда
     * setState переходит в CONNECTING/CONNECTED.
     */
    private val _revoked = MutableStateFlow(false)
    val revoked: StateFlow<Boolean> = _revoked.asStateFlow()

    fun setRevoked(v: Boolean) {
        _revoked.value = v
    }

    /**
     * Стрим последней однократной ошибки, сбрасывается через [clearError]
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Пишет ошибку, предварительно скрабя её через [Redact.scrub]. */
    fun setError(message: String) {
        // Only the scrubbed text is stored or emitted.
        _errorMessage.value = Redact.scrub(message)
    }

    /** Берёт и сбрасывает ожидающую ошибку. null если сейчас ошибки нет. */
    fun consumeError(): String? {
        val value = _errorMessage.value
        if (value != null) {
            _errorMessage.value = null
        }
        return value
    }

    /** Сбрасывает состояние ошибки без чтения сообщения */
    fun clearError() {
        _errorMessage.value = null
    }

    private val _tunnelHealth = MutableStateFlow(TunnelHealth.UNKNOWN)
    val tunnelHealth: StateFlow<TunnelHealth> = _tunnelHealth.asStateFlow()

    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()

    private const val MAX_LINES = 5000
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun setState(s: State) {
        // State is published before the resets below, so a collector can briefly see the new state
        // with the old health or recovery value.
        _state.value = s
        // Паспорт здоровья именно текущей живой сессии. Без этого из прошлого подключения протечёт
        // старый «стухший» вердикт сразу после нового connect.
        if (s != State.CONNECTED) {
            _tunnelHealth.value = TunnelHealth.UNKNOWN
        }
        // CONNECTING keeps the recovery status, so a reconnect can still show RECONNECTING or
        // SELECTING.
        if (s == State.DISCONNECTED || s == State.DISCONNECTING || s == State.ERROR) {
            _recovery.value = RecoveryStatus.NONE
        }
        // A new attempt clears the revoke flag and any pending error, so setError must come after
        // setState(CONNECTING) or the message is lost.
        if (s == State.CONNECTING || s == State.CONNECTED) {
            _revoked.value = false
            _errorMessage.value = null
        }
    }

    /** Пишет результат проверки тоннеля. */
    fun setTunnelHealth(h: TunnelHealth) {
        _tunnelHealth.value = h
    }


    enum class RecoveryStatus {
        /** Восстановление не идёт. */
        NONE,

        /** Идёт переподключение. */
        RECONNECTING,

        /** Идёт выбор другого кандидата. */
        SELECTING
    }

    /** Статус восстановления. Сброс — см. [setState]. */
    private val _recovery = MutableStateFlow(RecoveryStatus.NONE)
    val recovery: StateFlow<RecoveryStatus> = _recovery.asStateFlow()

    fun setRecovery(r: RecoveryStatus) {
        _recovery.value = r
    }


    /** [line] скраббится через [Redact.scrub]; хранится не больше [MAX_LINES] последних строк. */
    @Synchronized
    fun log(line: String) {
        val clean = Redact.scrub(line)
        // The stamp uses the default time zone and has no date, so lines from different days
        // cannot be ordered by it.
        val stamped = "${timeFmt.format(Date())}  $clean"
        // Each call builds a new list, so collectors get a fresh snapshot; at MAX_LINES the oldest
        // line drops, e.g. the 5001st append removes the first.
        val next = _logs.value + stamped
        _logs.value = if (next.size > MAX_LINES) next.takeLast(MAX_LINES) else next
        // Logcat gets the scrubbed text without the stamp.
        Log.i("Welnovex", clean)
    }

    fun clear() {
        _logs.value = emptyList()
    }
}
