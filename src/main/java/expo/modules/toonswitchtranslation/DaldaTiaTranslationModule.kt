/*
 * Exposes on-device translation to JavaScript as an Expo module. A bundled asset catalog lists
 * language packs; prepare copies or downloads each pack's files into no-backup storage, and
 * translate runs the native engine over one or two prepared packs. Preparation runs on one
 * single-thread executor and inference on another, so each kind of work runs one task at a time. A
 * shared generation counter ties translate to the cancel calls: translate records the value when
 * called and fails if it has changed by the time its task starts or finishes.
 */
package expo.modules.toonswitchtranslation

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

import java.io.File
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

class DaldaTiaTranslationModule : Module() {
    /**
     * Runs pack preparation. OnDestroy interrupts it with shutdownNow, and the interruption checks
     * in preparePack turn that into an InterruptedException.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Runs native translation and release one at a time, so a release queued after translations
     * waits until they finish.
     */
    private val inference = Executors.newSingleThreadExecutor()
    private val generation = AtomicLong() // Bumped before the inference queue; stale tickets fail fast.

    private val context: Context
        get() = requireNotNull(appContext.reactContext)

    /**
     * Parsed once, on first use, from the bundled asset; a missing or malformed catalog makes
     * every later pack lookup fail.
     */
    private val catalog by lazy {
        JSONObject(context.assets.open("translation/catalog.json")
            .bufferedReader().use { it.readText() })
    }

    private val packs get() = catalog.getJSONObject("packs")

    /**
     * Rejects an id unless it is two or three lowercase letters, a hyphen and two or three
     * lowercase letters, such as en-de, and the catalog lists it.
     */
    private fun pack(languageId: String): JSONObject {
        if (!languageId.matches(Regex("[a-z]{2,3}-[a-z]{2,3}"))
            || !packs.has(languageId)) throw IllegalArgumentException("LANGUAGE_NOT_SUPPORTED")
        return packs.getJSONObject(languageId)
    }

    /**
     * The folder name includes the pack version, so en-de at version 2 maps to
     * translation/en-de-2, and a new catalog version leaves the pack unready until it is prepared
     * again.
     */
    private fun folder(languageId: String) =
        File(context.noBackupFilesDir, "translation/${languageId}-${pack(languageId).getString("version")}")

    /**
     * Readiness rests only on the marker file written as the last step of preparePack; the model
     * files are not checked again.
     */
    private fun ready(languageId: String) = File(folder(languageId), "ready").isFile

    /**
     * Allows at most three distinct ids, and each must resolve to a catalog pack; an empty list
     * passes this check.
     */
    private fun validateIds(languageIds: List<String>) {
        require(languageIds.size <= 3 && languageIds.distinct().size == languageIds.size)
        languageIds.forEach { pack(it) }
    }

    override fun definition() = ModuleDefinition {
        Name("DaldaTiaTranslation")
        Constant("available") { available }
        Constant("progressEvents") { true }
        Events("onPackProgress")

        AsyncFunction("licenses") {
            context.assets.open("translation/THIRD_PARTY_NOTICES.txt")
                .bufferedReader().use { it.readText() }
        }

        // A bundled pack that has not been copied yet shows up in neither ready nor missing,
        // because missing lists only packs that would need a download.
        AsyncFunction("status") { languageIds: List<String> ->
            validateIds(languageIds)
            mapOf(
                "ready" to languageIds.filter(::ready),
                "missing" to languageIds.filter { !ready(it) && !pack(it).getBoolean("bundled") },
                "metered" to (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .isActiveNetworkMetered)
        }

        // Runs on the IO thread and settles the promise there; any exception, including the
        // interruption from OnDestroy, rejects with LANGUAGE_PACK_FAILED.
        AsyncFunction("prepare") { languageIds: List<String>, allowDownload: Boolean, promise: Promise ->
            ioExecutor.execute {
                try {
                    check(available) { "DEVICE_TRANSLATION_UNAVAILABLE" }
                    validateIds(languageIds)
                    // Without permission to download, every pack must already be ready or be
                    // bundled, since bundled packs are copied from assets instead of fetched.
                    check(allowDownload || languageIds.all {
                        ready(it) || pack(it).getBoolean("bundled")
                    }) { "DOWNLOAD_CONFIRMATION_REQUIRED" }
                    // Progress counts files across every pack of the request; packs that are
                    // already ready are skipped and report nothing.
                    val missing = languageIds.filterNot(::ready)
                    val total = missing.sumOf { pack(it).getJSONArray("files").length() }
                    var completed = 0
                    // The event key is the sorted ids, so a request for en-de,fr-de shares one key
                    // whatever the order. Events go out only when downloads are allowed, and this
                    // includes bundled copies.
                    missing.forEach { packId ->
                        preparePack(packId) { fileIndex, stage, received, size ->
                            if (allowDownload) sendEvent("onPackProgress", mapOf(
                                "key" to languageIds.sorted().joinToString(","),
                                "stage" to stage, "file" to completed + fileIndex + 1, "files" to total,
                                "received" to received.toDouble(), "total" to size.toDouble()))
                        }
                        // Offsets file numbers for the next pack. With packs of 4 and 3 files, the
                        // second pack's first file reports file 5 of 7.
                        completed += pack(packId).getJSONArray("files").length()
                    }
                    promise.resolve(null)
                } catch (error: Exception) {
                    promise.reject("LANGUAGE_PACK_FAILED", error.message, error)
                }
            }
        }

        // The ticket is read on the calling thread before the task is queued, so a cancel that
        // arrives while the task waits makes it fail at its first check.
        AsyncFunction("translate") { languageIds: List<String>, texts: List<String>, promise: Promise ->
            val ticket = generation.get()
            inference.execute {
                try {
                    check(ticket == generation.get()) { "TRANSLATION_CANCELED" }
                    check(available)
                    validateIds(languageIds)
                    // Accepts one or two packs, each already ready; when a second is given, its
                    // config path is passed as the second model.
                    require(languageIds.isNotEmpty() && languageIds.size <= 2 && languageIds.all(::ready)) {
                        "LANGUAGE_PACK_NOT_READY" }
                    // Takes between one and ten texts, each non-blank and at most 4000 characters
                    // long.
                    require(texts.size in 1..10 && texts.all {
                        it.isNotBlank() && it.length <= 4_000 }) { "INVALID_TEXT_BATCH" }
                    val modelPaths = languageIds
                        .map { File(folder(it), "model.yml").absolutePath }
                    val result = translateNative(modelPaths[0], modelPaths.getOrNull(1), texts.toTypedArray()).toList()
                    // Checked again after the native call, so a cancel during inference discards
                    // the result and rejects the promise.
                    check(ticket == generation.get()) { "TRANSLATION_CANCELED" }
                    promise.resolve(result)
                } catch (error: Exception) {
                    promise.reject("DEVICE_TRANSLATION_FAILED", error.message, error)
                }
            }
        }

        // Both cancellations advance the generation.
        AsyncFunction("cancelPending") { promise: Promise ->
            generation.incrementAndGet()
            // Resolves only after the tasks already queued on the inference thread have run, so
            // earlier translations have settled by then.
            inference.execute { promise.resolve(null) }
        }
        AsyncFunction("cancelAndRelease") { promise: Promise ->
            generation.incrementAndGet()
            inference.execute {
                try {
                    // The native release is skipped when the library did not load.
                    if (available) releaseNative()
                    Log.i("DaldaTiaTranslation", "resources_released generation=${generation.get()}")
                    promise.resolve(null)
                } catch (error: Exception) {
                    promise.reject("DEVICE_RELEASE_FAILED", error.message, error)
                }
            }
        }
        // Teardown bumps the generation so queued translations fail, interrupts any download,
        // queues a last release behind pending inference, and then stops the inference executor
        // from taking new work.
        OnDestroy {
            generation.incrementAndGet()
            ioExecutor.shutdownNow()
            inference.execute { if (available) releaseNative() }
            inference.shutdown()
        }
    }

    /**
     * Handles the files in catalog order. Each is streamed into a .part file, checked for size and
     * hash, and then renamed. Only the ready marker is checked, so files kept from an earlier
     * failed attempt are fetched again.
     */
    private fun preparePack(languageId: String, progress: (Int, String, Long, Long) -> Unit) {
        if (ready(languageId)) return
        val packMeta = pack(languageId)
        val directory = folder(languageId)
        // mkdirs fails for an existing folder, so an existing directory is accepted too.
        check(directory.mkdirs() || directory.isDirectory)
        val files = packMeta.getJSONArray("files")
        val roles = mutableMapOf<String, String>()
        for (index in 0 until files.length()) {
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val file = files.getJSONObject(index)
            val name = file.getString("name")
            // Names may hold only letters, digits, dots, underscores and hyphens, so a name
            // carries no path separator.
            require(name.matches(Regex("[a-zA-Z0-9._-]+")))
            // Maps each file kind to its name; a later file of the same kind replaces an earlier
            // one.
            roles[file.getString("kind")] = name
            val target = File(directory, name)
            val partial = File(directory, "$name.part")
            var connection: HttpURLConnection? = null
            try {
                progress(index, "downloading", 0, 0)
                // Bundled files are read uncompressed from assets, while downloaded files arrive
                // gzip-compressed.
                val stream = if (packMeta.getBoolean("bundled")) {
                    context.assets.open("translation/$languageId/$name")
                } else {
                    val url = URL(catalog.getString("downloadBaseUrl") + "/" + languageId + "-" +
                        packMeta.getString("version") + "/" + name + ".gz")
                    // Only HTTPS downloads below the language pack path of the pack host are allowed.
                    require(url.protocol == "https"
                        && url.host == "api-test.example"
                        && url.path.startsWith("/language-packs/"))
                    // Redirects are not followed, so a redirect response fails the status check
                    // below instead of leaving the host checked above.
                    connection = (url.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 20_000
                        readTimeout = 60_000
                        instanceFollowRedirects = false
                    }
                    check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                        "LANGUAGE_PACK_NETWORK_ERROR" }
                    // An unknown length is -1 and becomes 0, which turns off the completion
                    // trigger in report; only the timer and the end of the stream then emit
                    // events.
                    val size = connection.contentLengthLong.coerceAtLeast(0)
                    var received = 0L
                    var lastEvent = 0L
                    val counted = object : FilterInputStream(connection.inputStream) {
                        // A single-byte read counts one byte, or reports the end of the stream
                        // when it returns -1.
                        private fun byte(value: Int): Int {
                            if (value < 0) report(-1)
                            else report(1)
                            return value
                        }

                        // Reports at most every 200 ms, plus at the end of the stream.
                        private fun report(bytes: Int) {
                            if (bytes > 0) received += bytes
                            val now = SystemClock.elapsedRealtime()
                            // A negative count means end of stream and always reports. With size
                            // 1000, reaching 1000 received bytes reports even within 200 ms of the
                            // last event.
                            if (bytes < 0 || now - lastEvent >= 200 || (size > 0 && received >= size)) {
                                progress(index, "downloading", received, size)
                                lastEvent = now
                            }
                        }

                        override fun read(): Int = byte(super.read())

                        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                            val bytes = super.read(buffer, offset, length)
                            report(bytes)
                            return bytes
                        }
                    }
                    // Counting sits beneath the gzip layer, so received and size are compressed
                    // bytes, while the cap and checks below use uncompressed bytes.
                    GZIPInputStream(counted)
                }
                // The hash covers the uncompressed bytes, whether they come from assets or a
                // download.
                val digest = MessageDigest.getInstance("SHA-256")
                var uncompressed = 0L
                stream.use { source ->
                    partial.outputStream().use { destination ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                        while (true) {
                            // Checked once per buffer, so an interrupt stops the copy within one
                            // read.
                            if (Thread.currentThread().isInterrupted) throw InterruptedException()
                            val count = source.read(buffer)
                            if (count < 0) break
                            uncompressed += count
                            // Cap the uncompressed size before writing.
                            check(uncompressed <= 128L * 1024 * 1024) {
                                "LANGUAGE_PACK_INVALID" }
                            digest.update(buffer, 0, count)
                            destination.write(buffer, 0, count)
                        }
                    }
                }
                progress(index, "verifying", 0, 0)
                // The size and hash checks run only when the file entry has those keys; the hash
                // is compared as lowercase hex.
                if (file.has("uncompressedSize")) check(uncompressed == file.getLong("uncompressedSize")) {
                    "LANGUAGE_PACK_INVALID" }
                if (file.has("uncompressedHash")) check(digest.digest()
                    .joinToString("") { "%02x".format(it) }
                    == file.getString("uncompressedHash")) { "LANGUAGE_PACK_INVALID" }
                // The final name is given only after every check has passed.
                check(partial.renameTo(target)) { "LANGUAGE_PACK_STORAGE_ERROR" }
            } finally {
                connection?.disconnect()
                // After a successful rename there is nothing to delete; after a failure this drops
                // the partial file.
                partial.delete()
            }
        }
        // A shared vocab serves both sides; otherwise separate source and target vocabs are used.
        val shared = roles["vocab"]
        // getValue throws if a needed role is missing, so a pack without a shared vocab must list
        // both srcVocab and trgVocab, and every pack needs model and lexicalShortlist.
        val vocabs = if (shared != null) listOf(shared, shared)
            else listOf(roles.getValue("srcVocab"), roles.getValue("trgVocab"))
        // The config lists the pack's files by bare file name, taken from the roles gathered
        // above.
        File(directory, "model.yml").writeText("""
            models: [${roles.getValue("model")}]
            vocabs: [${vocabs[0]}, ${vocabs[1]}]
            shortlist: [${roles.getValue("lexicalShortlist")}, false]
            beam-size: 1
            normalize: 1.0
            word-penalty: 0
            max-length-break: 128
            mini-batch-words: 1024
            workspace: 128
            max-length-factor: 2.0
            skip-cost: true
            cpu-threads: 1
            quiet: true
            quiet-translation: true
            gemm-precision: int8shiftAlphaAll
            ssplit-mode: sentence
        """.trimIndent())
        // Written last, so a failed or interrupted preparation leaves no marker and the pack is
        // prepared from the start next time.
        File(directory, "ready").writeText(packMeta.getString("version"))
    }

    private external fun translateNative(
        firstModel: String,
        secondModel: String?,
        texts: Array<String>,
    ): Array<String>

    private external fun releaseNative()

    companion object {
        // The on-device engine needs API 28 or newer; without the native library the module stays inert.
        val available = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && try {
            System.loadLibrary("daldatia_translation")
            true
        } catch (error: UnsatisfiedLinkError) {
            false
        }
    }
}
