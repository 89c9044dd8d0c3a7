package ru.welnovex.connect.mvp.vpn

/**
 * Различение трёх семейств `onRevoke`:
 *
 *  - [Cause.OUR_OWN_REESTABLISH] — onRevoke пришёл вскоре после нашего
 *    собственного `establish()`: это пересоздание туннеля нами, а не
 *    «чужое приложение отобрало туннель».
 *  - [Cause.CONSENT_LOST] — VPN-consent больше не наш (другое VPN-приложение
 *    или отзыв в настройках). Туннель окончательно утрачен.
 *  - [Cause.UNKNOWN] — интерфейс отозван системой, но consent всё ещё наш.
 */
object RevokeClassifier {

    /**
     * Семейство причины onRevoke.
     */
    enum class Cause {
        /** onRevoke пришёл в пределах окна «после нашего establish». */
        OUR_OWN_REESTABLISH,

        /** Наш VPN-consent утрачен. */
        CONSENT_LOST,

        /** Consent всё ещё наш — системный revoke вне нашего окна. */
        UNKNOWN,
    }

    /**
     * Чистая функция классификации. [msSinceOurEstablish] может быть null —
     * тогда эвристика «наш ли это» невозможна, классификация сводится к
     * [Cause.CONSENT_LOST]/[Cause.UNKNOWN] по [stillHoldConsent].
     *
     * @param msSinceOurEstablish millis от момента нашего последнего
     *   `establish()` либо null.
     * @param selfWindowMs окно «после нашего establish» в мс (включительно).
     * @param stillHoldConsent наш VPN-consent активен. `false` значит: чужое
     *   приложение перехватило туннель или consent отозван в настройках.
     */
    fun classify(
        msSinceOurEstablish : Long?,
        selfWindowMs : Long,
        stillHoldConsent : Boolean,
    ) : Cause = when {
        // Наш собственный сигнал проверяется первым.
        msSinceOurEstablish != null && msSinceOurEstablish in 0..selfWindowMs ->
            Cause.OUR_OWN_REESTABLISH
        // Reached when the establish time is null, negative or past selfWindowMs. So a lost
        // consent right after our own establish() still counts as OUR_OWN_REESTABLISH, which is
        // neither critical nor terminal.
        !stillHoldConsent -> Cause.CONSENT_LOST
        else -> Cause.UNKNOWN
    }

    /**
     * Одна строка в журнал — каждая начинается с «VPN revoked —», внутри
     * диагностирует источник системного onRevoke.
     */
    fun logLine(cause : Cause, msSinceOurEstablish : Long?) : String = when (cause) {
        // Given the same value that classify accepted, msSinceOurEstablish is non-null here, so
        // the log shows a real number of milliseconds.
        Cause.OUR_OWN_REESTABLISH ->
            "VPN revoked — системный интерфейс отозван сразу после НАШЕГО establish() " +
                "($msSinceOurEstablish мс назад): это пересоздание туннеля нами, не чужое приложение"
        Cause.CONSENT_LOST ->
            "VPN revoked — разрешение на VPN больше не наше: туннель перехватило другое " +
                "VPN-приложение или разрешение отозвано в настройках"
        Cause.UNKNOWN ->
            "VPN revoked — интерфейс отозван системой, разрешение всё ещё наше (причина неизвестна)"
    }

    /**
     * Терминальное ли это семейство (юзер должен включить VPN вручную).
     * Терминально только [Cause.CONSENT_LOST].
     */
    fun isTerminal(cause : Cause) : Boolean = cause == Cause.CONSENT_LOST

    /**
     * Сообщение для пользователя.
     */
    fun userMessage(cause : Cause) : String = when (cause) {
        Cause.OUR_OWN_REESTABLISH ->
            "Туннель пересоздавался и был сброшен системой. Подключитесь заново."
        // Only this message omits the advice to reconnect, matching isTerminal, where CONSENT_LOST
        // is the sole terminal cause.
        Cause.CONSENT_LOST ->
            "VPN отключён: разрешение перехватило другое VPN-приложение."
        Cause.UNKNOWN ->
            "VPN отключён системой. Подключитесь заново."
    }

    /**
     * Тип ошибки — три различных токена, по одному на семейство.
     */
    fun errorType(cause : Cause) : String = when (cause) {
        // Each cause maps to its own token, and UNKNOWN takes the bare name without a suffix.
        Cause.OUR_OWN_REESTABLISH -> "VpnRevokedBySelfReestablish"
        Cause.CONSENT_LOST -> "VpnRevokedConsentLost"
        Cause.UNKNOWN -> "VpnRevoked"
    }

    /**
     * Критичность ошибки: [Cause.OUR_OWN_REESTABLISH] некритично, остальные — критично.
     */
    fun isCritical(cause : Cause) : Boolean = cause != Cause.OUR_OWN_REESTABLISH
}
