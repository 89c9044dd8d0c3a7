/*
 * Filters out repeats of one user action arriving within windowMs of the last accepted one.
 */
package ru.welnovex.connect.mvp.vpn

class UserActionGate(private val windowMs: Long) {

    enum class Action { CONNECT, DISCONNECT }

    private var lastAction: Action? = null
    private var lastAt: Long = 0L

    @Synchronized
    fun accept(action: Action, now: Long): Boolean {
        // Window 500: CONNECT at 1000 then 1400 is rejected; a rejection does not refresh lastAt.
        if (action == lastAction && now - lastAt < windowMs) return false
        lastAction = action
        lastAt = now
        return true
    }

    @Synchronized
    fun reset() {
        lastAction = null
        lastAt = 0L
    }
}
