package ru.welnovex.connect.mvp.ui

/** Internal glyph set. */
internal enum class AnnGlyph { CLOSE, ARROW, CHECK, COPY }
