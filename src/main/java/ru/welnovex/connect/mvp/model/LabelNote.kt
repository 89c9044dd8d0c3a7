package ru.welnovex.connect.mvp.model

/** Заголовок метки и опциональное служебное пояснение. */
data class LabelNote(val title: String, val note: String?)
