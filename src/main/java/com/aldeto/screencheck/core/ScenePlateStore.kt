/*
 * Keeps each image plate in its own folder named by an uppercase random UUID. stage writes bytes
 * or a stream into a new folder under a staging directory. adopt moves that staged file into a new
 * folder under the final directory and returns "<folder>/<name>", which file resolves back to a
 * File. prune deletes folders that no kept path names, and fileExtension labels an image by its
 * leading bytes.
 */
package com.aldeto.screencheck.core

import java.io.File
import java.util.UUID

object ScenePlateStore {
    fun stage(bytes: ByteArray, fileName: String, staging: File): File {
        val folder = File(staging, UUID.randomUUID().toString().uppercase())
        folder.mkdirs()
        return File(folder, sanitizedFileName(fileName)).also { it.writeBytes(bytes) }
    }

    fun stage(input: java.io.InputStream, fileName: String, staging: File): File {
        val folder = File(staging, UUID.randomUUID().toString().uppercase())
        folder.mkdirs()
        return File(folder, sanitizedFileName(fileName)).also { destinationFile ->
            destinationFile.outputStream().use { input.copyTo(it) }
        }
    }

    fun adopt(staged: File, directory: File): String {
        val folderName = UUID.randomUUID().toString().uppercase()
        val folder = File(directory, folderName)
        folder.mkdirs()
        val destination = File(folder, staged.name)
        // renameTo can fail, for example across file systems, so the fallback copies the file and
        // then deletes the staged one.
        if (!staged.renameTo(destination)) {
            staged.copyTo(destination, overwrite = true)
            staged.delete()
        }
        // Removes the staging folder, which is now empty; File.delete leaves a folder that still
        // holds files.
        staged.parentFile?.delete()
        return "$folderName/${staged.name}"
    }

    // Resolves only "<folder>/<name>"; empty, "." and ".." parts are rejected
    // so the path cannot escape the directory.
    fun file(path: String, directory: File): File? {
        val parts = path.split("/")
        if (parts.size != 2 || parts.any { it.isEmpty() || it == "." || it == ".." }) return null
        return File(File(directory, parts[0]), parts[1])
    }

    fun prune(keeping: Set<String>, directory: File) {
        // A folder is kept when it is the first segment of a kept path, so "AB12/x.png" keeps
        // "AB12"; an empty set deletes every entry.
        val kept = keeping.mapNotNull { it.split("/").firstOrNull() }.toSet()
        directory.listFiles()?.forEach { if (it.name !in kept) it.deleteRecursively() }
    }

    fun fileExtension(imageHeader: ByteArray): String = when {
        imageHeader.startsWith(0xFF, 0xD8, 0xFF) -> "jpeg"
        imageHeader.startsWith(0x89, 0x50, 0x4E, 0x47) -> "png"
        imageHeader.startsWith(0x47, 0x49, 0x46) -> "gif"
        imageHeader.size >= 12 && imageHeader.decodeToString(8, 12) == "WEBP" -> "webp"
        // When "ftyp" sits at bytes 4 to 8, a brand starting with "avi" gives avif and any other
        // brand gives heic.
        imageHeader.size >= 12 && imageHeader.decodeToString(4, 8) == "ftyp" -> {
            if (imageHeader.decodeToString(8, 12).startsWith("avi")) "avif" else "heic"
        }
        else -> "image"
    }

    private fun ByteArray.startsWith(vararg bytes: Int): Boolean =
        size >= bytes.size && bytes.indices.all { u8(this, it) == bytes[it] }

    /**
     * For example " a/b.png " becomes "a_b.png"; a blank name becomes "plate", and at most 120
     * characters are kept.
     */
    private fun sanitizedFileName(name: String): String =
        name.replace('/', '_').replace('\\', '_').trim().ifEmpty { "plate" }.take(120)
}
