package com.ralrerix.android.dossier.ui.fragment.cache2

import java.io.File

/**
 * Static web resources of one web version, stored as plain files under [directory] at their
 * relative path (the MSTR-Cache-Key), the same layout as a bundle copied from the assets. When
 * the files outgrow [maxSize], the least recently written ones are removed.
 */
class DiskCache(val directory: File, private val maxSize: Long) {

    fun get(key: String): File? {
        val file = File(directory, key)
        return if (file.isFile) file else null
    }

    @Synchronized
    fun put(key: String, data: ByteArray) {
        val file = File(directory, key)
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.writeBytes(data)
        temp.renameTo(file)
        trim()
    }

    private fun trim() {
        val files = directory.walkTopDown().filter { it.isFile }.toMutableList()
        var size = files.sumOf { it.length() }
        files.sortBy { it.lastModified() }
        for (file in files) {
            if (size <= maxSize) break
            size -= file.length()
            file.delete()
        }
    }
}
