package app.devicesettings

import kotlin.collections.IndexedValue

// Maps an indexed entry to its text when entries are joined into one string
internal val entryTextMapper: (IndexedValue<String>) -> CharSequence = { it.value }
