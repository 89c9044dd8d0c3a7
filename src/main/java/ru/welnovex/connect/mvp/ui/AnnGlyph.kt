package ru.welnovex.connect.mvp.ui

/** Internal glyph set. */
private enum class AnnGlyph { CLOSE, ARROW, CHECK, COPY }
