package ru.welnovex.connect.mvp.model

/**
 * Separator between label and note.
 *
 * Format: `label<NOTE_SEP>note`. The separator is an ASCII Unit Separator (U+001F).
 */
const val NOTE_SEP = '\u001F'

/**
 * Split a `label<NOTE_SEP>note` string into a label and an optional note.
 * Returns the input as label with null note when no separator is present;
 * an empty note also yields null.
 */
fun splitLabelNote(text: String): LabelNote {
    // The first separator wins; any later ones stay inside the note.
    val idx = text.indexOf(NOTE_SEP)
    if (idx < 0) return LabelNote(text, null)
    val label = text.substring(0, idx).trimEnd()
    val note = text.substring(idx + 1).trim().takeIf { it.isNotEmpty() }
    return LabelNote(label, note)
}
