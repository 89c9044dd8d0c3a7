/*
 * Formats day and hour counts with the Russian plural form picked by the absolute value's last one
 * and two digits.
 */
package ru.welnovex.connect.mvp.model

fun daysWord(n: Int): String {
    val a = kotlin.math.abs(n)
    val m10 = a % 10; val m100 = a % 100
    return when {
        // Teens are excluded: 21 gives "21 день", 11 gives "11 дней".
        m10 == 1 && m100 != 11       -> "$n день"
        m10 in 2..4 && (m100 !in 12..14) -> "$n дня"
        else                         -> "$n дней"
    }
}

fun hoursWord(n: Int): String {
    val a = kotlin.math.abs(n)
    val m10 = a % 10; val m100 = a % 100
    return when {
        m10 == 1 && m100 != 11       -> "$n час"
        m10 in 2..4 && (m100 !in 12..14) -> "$n часа"
        else                         -> "$n часов"
    }
}
