/*
 * Collects the original image bytes that an Android WebView page shows and saves each one as a
 * file. Each scope holds one Document: a weak reference to its WebView, the page address without
 * its fragment, and a map from image URL to saved file. originals() runs its checks on the main
 * thread. It first reuses files already saved. It then asks WebViewCapture to prepare the missing
 * URLs and captures the requested canvases one at a time. Anything still missing comes from a
 * saved MHTML archive, which extract() parses on the io executor. Any later begin or close for
 * that scope fails the pending work with DOCUMENT_CHANGED.
 */
package com.daldatia.images

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

object WebViewArchive {
    /**
     * Holds the current Document for each scope; originals() compares entries by identity to
     * notice when a scope was restarted.
     */
    private val documents = ConcurrentHashMap<String, Document>()
    /**
     * Canvas capture is allowed only when the scope maps to true. begin and close both remove the
     * entry, so every new document starts with capture denied until allowCapture is called again.
     */
    private val captureAllowed = ConcurrentHashMap<String, Boolean>()
    /**
     * WebView calls and the main steps of originals() are posted here so they run on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun allowCapture(scope: String, allowed: Boolean) {
        captureAllowed[scope] = allowed
    }

    fun begin(scope: String, page: String, view: WebView) {
        // The old document is closed first, so its pending archive and captures fail rather than
        // filling in the new document.
        close(scope)
        documents[scope] = Document(page.substringBefore('#'), view)
    }

    fun history(scope: String, page: String, view: WebView) {
        val current = documents[scope]
        // The same WebView moving to another page counts as a navigation within one document:
        // saved files and in-flight work are kept and only the page is updated. A different or
        // collected view starts a new document.
        if (current != null && current.view.get() === view) {
            current.page = page.substringBefore('#')
        } else {
            begin(scope, page, view)
        }
    }

    fun close(scope: String) {
        captureAllowed.remove(scope)
        // Only an existing document has futures to fail. Each waiting originals() call receives
        // DOCUMENT_CHANGED rather than waiting forever.
        documents.remove(scope)?.let {
            val error = IllegalStateException("DOCUMENT_CHANGED")
            it.pending?.completeExceptionally(error)
            it.captures.values.forEach { value -> value.completeExceptionally(error) }
        }
    }

    fun originals(
        scope: String,
        page: String,
        urls: List<String>,
        directory: File,
        prefix: String,
        io: Executor
    ): CompletableFuture<Map<String, File>> {
        val result = CompletableFuture<Map<String, File>>()
        // Everything that follows reads the WebView, so it is posted to the main thread and
        // reports back only through result.
        main.post {
            try {
                val document = documents[scope] ?: throw IllegalStateException("IMAGE_DOCUMENT_MISSING")
                val view = document.view.get() ?: throw IllegalStateException("IMAGE_DOCUMENT_MISSING")
                val activePage = view.url?.substringBefore('#')
                // Both the caller's page and the view's live URL must equal the stored page,
                // ignoring fragments. For example, a stored page "p" matches a request for
                // "p#top", but not a view that has moved on to "q".
                if (document.page != page.substringBefore('#') || activePage != document.page) {
                    throw IllegalStateException("DOCUMENT_CHANGED")
                }
                // Limits the file name prefix to 8 to 128 letters, digits, underscores or hyphens,
                // so it cannot contain path separators.
                require(prefix.matches(Regex("[A-Za-z0-9_-]{8,128}")))
                // Rebuilds the URL-to-file map from files that still exist on disk, so deleted
                // files count as missing.
                fun current() = urls.mapNotNull { url ->
                    document.files[url]?.takeIf(File::isFile)?.let { url to it }
                }.toMap()
                val initial = current()
                // Duplicate URLs count once. With urls [a, a, b] and both files present, the map
                // size is 2, the distinct count is 2, and no capture is needed. An empty list
                // completes here with an empty map.
                if (initial.size == urls.distinct().size) {
                    result.complete(initial)
                    return@post
                }
                fun ensureDocument() {
                    // Compares by identity, so a new Document under the same scope also counts as
                    // a change.
                    if (documents[scope] !== document) throw IllegalStateException("DOCUMENT_CHANGED")
                }
                fun captureMissing(catalog: JSONObject) {
                    val requested = urls.toSet()
                    val canvases = mutableListOf<String>()
                    // Keeps only canvas entries from the catalog that were actually requested.
                    repeat(catalog.optJSONArray("canvases")?.length() ?: 0) {
                        catalog.optJSONArray("canvases")?.optString(it)?.takeIf(requested::contains)?.let(canvases::add)
                    }
                    val captures = canvases.distinct().map { blob ->
                        val existing = document.captures[blob] ?: run {
                            val item = CompletableFuture<File>()
                            document.captures[blob] = item
                            // captureTail forms a chain: each new capture waits for the previous
                            // one's turn to finish, so captures run one at a time.
                            val tail = document.captureTail
                            val turn = CompletableFuture<Unit>()
                            document.captureTail = turn
                            // The next capture starts whether the previous one succeeded or
                            // failed.
                            tail.whenComplete { _, _ ->
                                main.post {
                                    try {
                                        ensureDocument()
                                        // An earlier capture in the chain may already have saved
                                        // this canvas.
                                        document.files[blob]?.takeIf(File::isFile)?.let {
                                            turn.complete(Unit)
                                            item.complete(it)
                                            return@post
                                        }
                                        val capture = WebViewCapture.canvas(
                                            view,
                                            blob,
                                            scope,
                                            directory,
                                            prefix,
                                            io
                                        ) {
                                            // Runs the check passed to WebViewCapture.canvas. It
                                            // fails if the document changed, capture is not
                                            // allowed for the scope, or the view is not shown.
                                            ensureDocument()
                                            if (captureAllowed[scope] != true || !view.isShown) {
                                                throw IllegalStateException("CANVAS_CAPTURE_OBSCURED")
                                            }
                                        }
                                        capture.whenComplete { file, captureError ->
                                            if (captureError != null) item.completeExceptionally(captureError)
                                            else {
                                                if (file != null) document.files[blob] = file
                                                item.complete(file)
                                            }
                                        }
                                    } catch (error: Throwable) {
                                        // Failures before the capture starts must still complete
                                        // the turn, or every later capture in the chain would wait
                                        // forever.
                                        turn.complete(Unit)
                                        item.completeExceptionally(error)
                                    }
                                }
                            }
                            item.whenComplete { _, _ ->
                                turn.complete(Unit)
                                // Removes the entry only if it still maps to this future, so a
                                // newer capture for the same blob stays registered.
                                document.captures.remove(blob, item)
                            }
                            item
                        }
                        // Each failure is logged and turned into a normal completion, so one
                        // failed canvas does not fail the batch. Canvases that are still missing
                        // go on to the archive path.
                        existing.handle { _, error ->
                            if (error != null) Log.w("WebViewCapture", "capture_failed", error)
                            Unit
                        }
                    }
                    CompletableFuture.allOf(*captures.toTypedArray()).whenComplete { _, captureError ->
                    main.post {
                        if (captureError != null) {
                            result.completeExceptionally(captureError)
                            return@post
                        }
                        try {
                            ensureDocument()
                            val afterCapture = current()
                            // If every URL is on disk after capture, no archive is needed.
                            if (afterCapture.size == urls.distinct().size) {
                                // Let the page release the resources it kept for these images.
                                view.evaluateJavascript(
                                    "window.__daldatiaReleaseArchiveResources?.(" + JSONArray(urls) + ")",
                                    null
                                )
                                result.complete(afterCapture)
                                return@post
                            }
                            // When the catalog maps a source URL to a blob: URL, the archive is
                            // searched for the blob URL. The result is stored under the source
                            // URL, so a source S with alias B is looked up as B and saved as S.
                            val aliases = catalog.optJSONObject("aliases")
                            val destinations = urls.filter { it !in afterCapture }
                                .map { if (aliases?.optString(it)?.startsWith("blob:") == true) aliases.getString(it) else it }
                                .toSet()
                            val aliasPairs = urls.filter { it !in afterCapture }.map { source ->
                                source to (if (aliases?.optString(source)?.startsWith("blob:") == true) aliases.getString(source) else source)
                            }
                            // An archive already in progress is joined instead of starting a new one.
                            val joined = document.pending?.takeIf { !it.isDone }
                            val archive = joined
                                ?: CompletableFuture<Unit>().also { created ->
                                    document.pending = created
                                    // The temporary MHTML file gets a random name in the cache
                                    // directory and is deleted once parsing finishes.
                                    val file = File(view.context.cacheDir, "webview-${UUID.randomUUID()}.mhtml")
                                    val started = System.nanoTime()
                                    try {
                                        // With autoname false the path is used as the file name.
                                        // The callback receives null when saving fails.
                                        view.saveWebArchive(
                                            file.absolutePath,
                                            false,
                                            ValueCallback { path ->
                                                io.execute {
                                                    try {
                                                        if (path == null || !file.isFile) {
                                                            throw IllegalStateException("WEBVIEW_ARCHIVE_FAILED")
                                                        }
                                                        val extracted = extract(
                                                            file,
                                                            directory,
                                                            prefix,
                                                            { source -> document.files[source]?.isFile != true },
                                                            destinations,
                                                            ::ensureDocument
                                                        )
                                                        ensureDocument()
                                                        // Stores each extracted file under its source URL
                                                        // through aliasPairs. Sources whose mapped location
                                                        // was not found in the archive are left out.
                                                        document.files.putAll(aliasPairs.mapNotNull { (source, mapped) -> extracted[mapped]?.let { source to it } }.toMap())
                                                        // Converts nanoseconds to whole milliseconds, so
                                                        // 2,500,000 ns is logged as 2.
                                                        val elapsed = (System.nanoTime() - started) / 1_000_000
                                                        Log.i("WebViewArchive", "originals=${extracted.size} bytes=${file.length()} elapsed_ms=$elapsed")
                                                        created.complete(Unit)
                                                    } catch (error: Throwable) {
                                                        val elapsed = (System.nanoTime() - started) / 1_000_000
                                                        Log.w("WebViewArchive", "archive_failed requested=${destinations.size} bytes=${file.length()} elapsed_ms=$elapsed", error)
                                                        created.completeExceptionally(error)
                                                    } finally {
                                                        file.delete()
                                                        main.post {
                                                            // Clears pending on the main thread, and only if no
                                                            // newer archive has replaced it.
                                                            if (document.pending === created) document.pending = null
                                                        }
                                                    }
                                                }
                                            }
                                        )
                                    } catch (error: Throwable) {
                                        // saveWebArchive threw before its callback could run, so
                                        // cleanup and failure happen here.
                                        file.delete()
                                        document.pending = null
                                        created.completeExceptionally(error)
                                    }
                                }
                            archive.whenComplete { _, error ->
                                if (error != null) {
                                    result.completeExceptionally(error)
                                    return@whenComplete
                                }
                                // The archive may finish after the scope was restarted, and its
                                // files then belong to a discarded document.
                                if (documents[scope] !== document) {
                                    result.completeExceptionally(IllegalStateException("DOCUMENT_CHANGED"))
                                    return@whenComplete
                                }
                                // The call that started the archive returns whatever is on disk,
                                // even if partial. A call that joined another call's archive may
                                // find its own URLs were not among that archive's destinations, so
                                // it starts originals() over.
                                if (joined == null || urls.isEmpty() || urls.all { document.files[it]?.isFile == true }) {
                                    result.complete(urls.mapNotNull { url ->
                                        document.files[url]?.takeIf(File::isFile)?.let { url to it }
                                    }.toMap())
                                } else {
                                    originals(scope, page, urls, directory, prefix, io).whenComplete { retried, retryError ->
                                        if (retryError != null) result.completeExceptionally(retryError) else result.complete(retried)
                                    }
                                }
                            }
                            // After a successful archive, let the page release the images that are now on disk.
                            archive.whenComplete { _, error ->
                                if (error == null) {
                                    main.post {
                                        if (documents[scope] === document) {
                                            // Only URLs that now have files are reported to the
                                            // page for release.
                                            val completed = urls.filter { document.files[it]?.isFile == true }
                                            view.evaluateJavascript(
                                                "window.__daldatiaReleaseArchiveResources?.(" +
                                                    JSONArray(completed) + ")",
                                                null
                                            )
                                        }
                                    }
                                }
                            }
                        } catch (error: Throwable) {
                            result.completeExceptionally(error)
                        }
                    }
                    }
                }
                WebViewCapture.prepare(view, urls.filter { it !in initial }) { ensureDocument() }
                    .whenComplete { catalog, error ->
                        if (error != null) result.completeExceptionally(error)
                        else captureMissing(catalog)
                    }
            } catch (error: Throwable) {
                result.completeExceptionally(error)
            }
        }
        return result
    }

    private class Document(page: String, view: WebView) {
        @Volatile var page = page
        val view = WeakReference(view)
        val files = ConcurrentHashMap<String, File>()
        var pending: CompletableFuture<Unit>? = null
        var captureTail: CompletableFuture<Unit> = CompletableFuture.completedFuture(Unit)
        val captures = ConcurrentHashMap<String, CompletableFuture<File>>()
    }
}

fun extract(archive: File, directory: File, prefix: String, accept: (String) -> Boolean = { true }, requested: Set<String>? = null, current: () -> Unit): Map<String, File> {
    // Fails unless the output directory exists or could be created.
    check(directory.mkdirs() || directory.isDirectory)
    val files = linkedMapOf<String, File>()
    try {
        archive.source().buffer().use { source ->
            // Top-level headers end at the first empty line; folded continuation lines are joined with a space
            val header = buildString {
                while (true) {
                    // Throws if a header line runs past 64 KiB without a newline. The total header
                    // size is also capped below.
                    val line = source.readUtf8LineStrict(65_536)
                    if (line.isEmpty()) break
                    append(if (line.startsWith(' ') || line.startsWith('\t')) " " else "\n").append(line.trim())
                    require(length <= 65_536)
                }
            }
            // Finds the first Content-Type header, ignoring case. A missing header throws, which
            // goes to the cleanup below.
            val contentType = header.lines().first { it.startsWith("Content-Type:", true) }
                .substringAfter(':').trim().toMediaType()
            require(contentType.type == "multipart" && contentType.subtype == "related")
            // The multipart boundary is required; without it the archive is rejected.
            MultipartReader(source, requireNotNull(contentType.parameter("boundary"))).use { reader ->
                while (true) {
                    // Called before every part and after every write, so a changed document stops
                    // extraction and the cleanup deletes the files written so far.
                    current()
                    val part = reader.nextPart() ?: break
                    // Parts without a location cannot be matched to a URL and are skipped.
                    val location = part.headers["Content-Location"] ?: continue
                    val mime = part.headers["Content-Type"].orEmpty().substringBefore(';').trim()
                    // A blob part stored as application/octet-stream is treated as an image, since
                    // its type is not recorded.
                    val blob = location.startsWith("blob:") && mime.equals("application/octet-stream", true)
                    // Skips non-images, SVG, and any location that is not http, https or blob. For
                    // example, a text/html part or a data: location is skipped.
                    if ((!mime.startsWith("image/", true) && !blob) || mime.equals("image/svg+xml", true) || (!location.startsWith("https://") && !location.startsWith("http://") && !location.startsWith("blob:"))) continue
                    // Images already marked in the local store (or whose lookup fails) are skipped
                    if (runCatching { LocalImageStore.marked(location) }.getOrDefault(true) || (requested != null && location !in requested) || !accept(location) || files.containsKey(location)) continue
                    val destination = File(directory, "$prefix-${UUID.randomUUID()}-original.bin")
                    files.remove(location)?.delete()
                    // The destination is registered before writing, so a failed or partial write
                    // is also deleted during cleanup.
                    files[location] = destination
                    val body = part.body.inputStream()
                    // Base64 goes through the MIME decoder, which accepts line breaks. 8bit,
                    // binary or a missing header copy the body as is. Any other encoding fails the
                    // whole extraction.
                    val input = when (part.headers["Content-Transfer-Encoding"]?.lowercase()) {
                        "base64" -> Base64.getMimeDecoder().wrap(body)
                        "8bit", "binary", null -> body
                        else -> error("UNSUPPORTED_IMAGE_ENCODING")
                    }
                    FileOutputStream(destination).use { output -> input.copyTo(output) }
                    // Accepts 8 bytes up to 40 MiB (41,943,040 bytes). A file outside that range
                    // fails the whole extraction.
                    require(destination.length() in 8L..41_943_040L) { "IMAGE_SIZE_INVALID" }
                    current()
                }
            }
        }
    } catch (failure: Throwable) {
        // Deletes every file this call wrote before passing on the error, so callers never receive
        // a partial set.
        files.values.forEach(File::delete)
        throw failure
    }
    // The map is keyed by archive location and keeps the order of the parts in the archive.
    return files
}
