package com.daldatia.images

import java.io.File
import java.io.FileOutputStream
import java.util.Base64
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.buffer
import okio.source

fun extract(archive: File, directory: File, prefix: String, accept: (String) -> Boolean = { true }, requested: Set<String>? = null, current: () -> Unit): Map<String, File> {
    check(directory.mkdirs() || directory.isDirectory)
    val files = linkedMapOf<String, File>()
    try {
        archive.source().buffer().use { source ->
            // Top-level headers end at the first empty line; folded continuation lines are joined with a space
            val header = buildString {
                while (true) {
                    val line = source.readUtf8LineStrict(65_536)
                    if (line.isEmpty()) break
                    append(if (line.startsWith(' ') || line.startsWith('\t')) " " else "\n").append(line.trim())
                    // Caps the joined header at 64 KiB.
                    require(length <= 65_536)
                }
            }
            val contentType = header.lines().first { it.startsWith("Content-Type:", true) }
                .substringAfter(':').trim().toMediaType()
            require(contentType.type == "multipart" && contentType.subtype == "related")
            MultipartReader(source, requireNotNull(contentType.parameter("boundary"))).use { reader ->
                while (true) {
                    current()
                    val part = reader.nextPart() ?: break
                    val location = part.headers["Content-Location"] ?: continue
                    val mime = part.headers["Content-Type"].orEmpty().substringBefore(';').trim()
                    val blob = location.startsWith("blob:") && mime.equals("application/octet-stream", true)
                    if ((!mime.startsWith("image/", true) && !blob) || mime.equals("image/svg+xml", true) || (!location.startsWith("https://") && !location.startsWith("http://") && !location.startsWith("blob:"))) continue
                    // Images already marked in the local store (or whose lookup fails) are skipped
                    if (runCatching { LocalImageStore.marked(location) }.getOrDefault(true) || (requested != null && location !in requested) || !accept(location) || files.containsKey(location)) continue
                    val destination = File(directory, "$prefix-${UUID.randomUUID()}-original.bin")
                    files.remove(location)?.delete()
                    // The file is registered before copying so the cleanup below also removes a
                    // half-written file.
                    files[location] = destination
                    // The MIME decoder tolerates line breaks in base64 bodies; an unknown encoding
                    // aborts everything.
                    val input = part.body.inputStream().let { body -> when (part.headers["Content-Transfer-Encoding"]?.lowercase()) { "base64" -> Base64.getMimeDecoder().wrap(body); "8bit", "binary", null -> body; else -> error("UNSUPPORTED_IMAGE_ENCODING") } }
                    FileOutputStream(destination).use { output -> input.copyTo(output) }
                    // Each image must be 8 bytes to 40 MiB (40 × 1024 × 1024); otherwise the whole
                    // extraction fails.
                    require(destination.length() in 8L..41_943_040L) { "IMAGE_SIZE_INVALID" }
                    current()
                }
            }
        }
    } catch (failure: Throwable) {
        // Any failure, including one thrown by current(), deletes every file written so far,
        // partial ones too, before rethrowing, so callers never get a partial map.
        files.values.forEach(File::delete); throw failure
    }
    return files
}
