package com.alroro.application.model

import com.alroro.application.json.LibraryJson

/**
 * A library document saved for offline use; file is the file:// URI of the saved copy.
 */
class LibraryEntity(var id: Long?, var category: String?, var title: String, var file: String) {
    /**
     * The saved copy as a local LibraryJson, which opens in the document viewer.
     */
    fun toJson(): LibraryJson? {
        val json = LibraryJson()
        json.id = id
        json.category = category
        json.title = title
        json.file = file
        json.isLocal = true
        return json
    }
}
