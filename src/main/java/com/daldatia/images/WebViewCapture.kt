/*
 * Drives JavaScript in a WebView to fetch a page's resource reply and to copy one on-page canvas
 * region into a PNG file, returning CompletableFutures that are completed from main-thread
 * callbacks. prepare asks a page function for a reply every 50 ms until the reply has no pending
 * flag or ten seconds pass. canvas asks the page to begin a capture under a random token, maps the
 * returned page-pixel rectangle into window coordinates, hides named overlay views, waits for the
 * WebView's visual state and two animation frames, then copies the region with PixelCopy. finish
 * ends the page-side capture, and the bitmap is written to disk only when the page answers true;
 * otherwise it retries canvas after 150 ms until the deadline, or fails. The current callback runs
 * before each stage, and anything it throws fails the future.
 */
package com.daldatia.images

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.util.ReactFindViewUtil
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object WebViewCapture {
    /**
     * Main-looper handler used for the poll and retry delays, the capture timeout, and as the
     * thread for PixelCopy's result callback.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Completes with the page's parsed reply, or with an empty JSONObject when the page function
     * is absent or its reply is not a JSON string; the ten-second budget uses the uptime clock, so
     * wall-clock changes don't affect it.
     */
    fun prepare(view: WebView, urls: List<String>, current: () -> Unit): CompletableFuture<JSONObject> {
        val future = CompletableFuture<JSONObject>()
        poll(current, view, urls, future, SystemClock.uptimeMillis() + 10_000)
        return future
    }

    private fun poll(
        current: () -> Unit,
        view: WebView,
        urls: List<String>,
        future: CompletableFuture<JSONObject>,
        deadline: Long,
    ) {
        try {
            current()
            // JSONArray renders the URLs as a JavaScript array literal, e.g. ["a","b"], which is
            // spliced into the script as the argument.
            val query = JSONArray(urls)
            view.evaluateJavascript(
                "JSON.stringify(window.__daldatiaArchiveResources?.($query))",
            ) { result ->
                try {
                    current()
                    // evaluateJavascript returns the script result JSON-encoded, and the script
                    // itself returns JSON.stringify output, so one tokenising pass yields a String
                    // holding the inner JSON; anything else falls back to an empty object.
                    val raw = runCatching { JSONTokener(result).nextValue() }.getOrNull()
                    val value =
                        (raw as? String)?.takeIf { it != "undefined" }?.let(::JSONObject)
                            ?: JSONObject()
                    // A reply such as {"pending":true} schedules another poll 50 ms later; once
                    // the deadline passes, that pending reply is returned as is rather than as an
                    // error, so callers must check the flag themselves.
                    if (value.optBoolean("pending") && SystemClock.uptimeMillis() < deadline) {
                        main.postDelayed({ poll(current, view, urls, future, deadline) }, 50)
                    } else {
                        future.complete(value)
                    }
                } catch (error: Throwable) {
                    // A throw from current() or a malformed JSON object ends polling here, since
                    // no further poll is scheduled.
                    future.completeExceptionally(error)
                }
            }
        } catch (error: Throwable) {
            future.completeExceptionally(error)
        }
    }

    /**
     * Completes with the PNG file, with null when the page declines to begin, or exceptionally on
     * timeout, unsupported capture, an off-view canvas or a copy failure; retries reuse the same
     * deadline.
     */
    fun canvas(
        view: WebView,
        url: String,
        scope: String,
        directory: File,
        prefix: String,
        io: Executor,
        deadline: Long = SystemClock.uptimeMillis() + 10_000,
        current: () -> Unit,
    ): CompletableFuture<File?> {
        val future = CompletableFuture<File?>()
        // Ties the page's begin and end calls to this attempt; each retry creates a new token.
        val token = UUID.randomUUID().toString()
        // Overlay views hidden for the copy, paired with their earlier visibility so releaseFrame
        // can restore them.
        val hidden = mutableListOf<Pair<View, Int>>()
        var released = false
        // Set once the bitmap is handed to PixelCopy, so the timeout does not recycle a bitmap a
        // pending copy still writes to.
        var copying = false
        var bitmap: Bitmap? = null
        fun releaseFrame() {
            if (released) return
            released = true
            hidden.forEach { (item, visibility) ->
                if (item.isAttachedToWindow && item.visibility == View.INVISIBLE) {
                    item.visibility = visibility
                }
            }
        }
        // Timeout watchdog that fires at the deadline, or after 1 ms if the deadline has already
        // passed. It acts only while the frame is unreleased, so after any path that called
        // releaseFrame it does nothing.
        main.postDelayed(
            {
                if (!released) {
                    releaseFrame()
                    view.evaluateJavascript(
                        "window.__daldatiaEndCanvasCapture?.(${JSONObject.quote(token)})",
                        null,
                    )
                    // A bitmap already passed to PixelCopy is recycled later by finish, which sees
                    // the future done when the copy callback arrives.
                    if (!copying) bitmap?.recycle()
                    future.completeExceptionally(IllegalStateException("CANVAS_CAPTURE_TIMEOUT"))
                }
            },
            maxOf(deadline - SystemClock.uptimeMillis(), 1),
        )

        // Sends failures from the begin callback through finish without a bitmap, so the page-side
        // capture is still ended before the error is reported.
        fun fail(error: Throwable) =
            finish(
                future,
                view,
                token,
                deadline,
                io,
                { releaseFrame() },
                url,
                scope,
                directory,
                prefix,
                current,
                null,
                error,
            )
        try {
            current()
            // JSONObject.quote turns url and token into valid JavaScript string literals.
            val script =
                "JSON.stringify(window.__daldatiaBeginCanvasCapture?.(" +
                    "${JSONObject.quote(url)},${JSONObject.quote(token)}))"
            view.evaluateJavascript(
                script,
            ) { raw ->
                if (future.isDone) return@evaluateJavascript
                try {
                    current()
                    val value = runCatching { JSONTokener(raw).nextValue() }.getOrNull()
                    // The page declining to begin is a normal null result, not an error.
                    if (value !is String || value == "null" || value == "undefined") {
                        releaseFrame()
                        future.complete(null)
                        return@evaluateJavascript
                    }
                    val metrics = JSONObject(value)
                    // PixelCopy.request with a Window needs API 26 (O).
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        throw IllegalStateException("CANVAS_CAPTURE_UNAVAILABLE")
                    }
                    // Uses the React context's current activity first, otherwise unwraps the
                    // ContextWrapper chain until an Activity; requireNotNull throws if none is
                    // found, and fail reports it.
                    var context = view.context
                    var activity =
                        (context as? ReactContext)
                            ?.currentActivity
                    while (activity == null && context is ContextWrapper) {
                        if (context is Activity) {
                            activity = context
                            break
                        }
                        context = context.baseContext
                    }
                    activity = requireNotNull(activity)
                    val window = activity.window
                    // Windows with FLAG_SECURE cannot be copied, so this is reported as
                    // unavailable.
                    if ((window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                        throw IllegalStateException("CANVAS_CAPTURE_UNAVAILABLE")
                    }
                    val viewport = metrics.getDouble("viewportWidth")
                    // Converts page pixels to view pixels: a 1080 px view with viewportWidth 360
                    // gives scale 3, so x 10 and width 100 become 30 and 300.
                    val scale = view.width / viewport
                    val x = (metrics.getDouble("x") * scale).roundToInt()
                    val y = (metrics.getDouble("y") * scale).roundToInt()
                    val width = (metrics.getDouble("width") * scale).roundToInt()
                    val height = (metrics.getDouble("height") * scale).roundToInt()
                    // Rejects a non-finite or non-positive scale, such as a zero viewportWidth,
                    // and caps the area at 12 million pixels (about 48 MB in ARGB_8888); the Long
                    // product avoids Int overflow.
                    require(scale.isFinite() && scale > 0 && width > 0 && height > 0 && width.toLong() * height <= 12_000_000)
                    // One pixel of slack per edge absorbs rounding: x of -1 passes, -2 is
                    // rejected.
                    if (x < -1 ||
                        y < -1 ||
                        x + width > view.width + 1 ||
                        y + height > view.height + 1
                    ) {
                        throw IllegalArgumentException("CANVAS_NOT_FULLY_VISIBLE")
                    }
                    val location = IntArray(2)
                    // Adds the view's offset in the window, because PixelCopy takes the rectangle
                    // in window coordinates.
                    view.getLocationInWindow(location)
                    val area = Rect(location[0] + x, location[1] + y, location[0] + x + width, location[1] + y + height)
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    // Hide the overlay views so they do not end up in the copied pixels.
                    listOf("status", "polish", "progress").forEach { suffix ->
                        val element =
                            view.rootView.let { root -> ReactFindViewUtil.findView(root, "daldatia-capture-$suffix-$scope") }
                                ?: return@forEach
                        // Records the earlier visibility before hiding; INVISIBLE keeps the layout
                        // unchanged.
                        hidden.add(element to element.visibility)
                        element.visibility = View.INVISIBLE
                    }
                    // Waits until the WebView's current content is ready to draw, then two more
                    // animation frames, before copying.
                    view.postVisualStateCallback(0, object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            view.postOnAnimation {
                                view.postOnAnimation {
                                    if (future.isDone) return@postOnAnimation
                                    try {
                                        current()
                                        copying = true
                                        // The result code arrives on main; any code other than
                                        // SUCCESS becomes an error carrying that code.
                                        PixelCopy.request(
                                            window,
                                            area,
                                            bitmap!!,
                                            { code ->
                                                finish(
                                                    future,
                                                    view,
                                                    token,
                                                    deadline,
                                                    io,
                                                    { releaseFrame() },
                                                    url,
                                                    scope,
                                                    directory,
                                                    prefix,
                                                    current,
                                                    bitmap,
                                                    if (code == PixelCopy.SUCCESS) null else IllegalStateException("CANVAS_CAPTURE_FAILED_$code"),
                                                )
                                            },
                                            main,
                                        )
                                    } catch (error: Throwable) {
                                        // Passes the bitmap even on failure so finish recycles it.
                                        finish(
                                            future,
                                            view,
                                            token,
                                            deadline,
                                            io,
                                            { releaseFrame() },
                                            url,
                                            scope,
                                            directory,
                                            prefix,
                                            current,
                                            bitmap,
                                            error,
                                        )
                                    }
                                }
                            }
                        }
                    })
                } catch (error: Throwable) {
                    fail(error)
                }
            }
        } catch (error: Throwable) {
            // Reached only when current() or evaluateJavascript throws synchronously, before the
            // page began a capture, so no end call is sent.
            releaseFrame()
            future.completeExceptionally(error)
        }
        return future
    }

    /**
     * Single exit for an attempt: if the future is already done it only recycles the bitmap;
     * otherwise it ends the page-side capture and acts on the page's answer.
     */
    private fun finish(
        future: CompletableFuture<File?>,
        view: WebView,
        token: String,
        deadline: Long,
        io: Executor,
        releaseFrame: () -> Unit,
        url: String,
        scope: String,
        directory: File,
        prefix: String,
        current: () -> Unit,
        ready: Bitmap?,
        error: Throwable?,
    ) {
        if (future.isDone) {
            ready?.takeIf { !it.isRecycled }?.recycle()
            return
        }
        view.evaluateJavascript(
            "window.__daldatiaEndCanvasCapture?.(${JSONObject.quote(token)})",
        ) { result ->
            releaseFrame()
            // Only the exact reply "true" counts as confirmation; PNG encoding then runs on io,
            // off the main thread.
            if (error == null && result == "true") {
                io.execute {
                    var file: File? = null
                    try {
                        current()
                        // mkdirs returns false when the directory already exists, hence the
                        // isDirectory fallback.
                        check(directory.mkdirs() || directory.isDirectory)
                        file = File(directory, "$prefix-${UUID.randomUUID()}-original.png")
                        file.outputStream().use { output ->
                            check(
                                ready!!.compress(Bitmap.CompressFormat.PNG, 100, output),
                            )
                        }
                        current()
                        // If the watchdog completed the future during encoding, the written file
                        // is deleted.
                        if (!future.complete(file)) file.delete()
                    } catch (error: Throwable) {
                        file?.delete()
                        future.completeExceptionally(error)
                    } finally {
                        // The bitmap is recycled whether or not encoding succeeded.
                        ready?.recycle()
                    }
                }
            } else if (error == null && SystemClock.uptimeMillis() < deadline) {
                // The retry is a fresh canvas call with the same deadline, so total time stays
                // bounded, and its outcome is forwarded to this future.
                ready?.recycle()
                // The page did not confirm the capture; start a new attempt.
                main.postDelayed(
                    {
                        canvas(view, url, scope, directory, prefix, io, deadline, current)
                            .whenComplete { value, failure ->
                                if (failure != null) {
                                    future.completeExceptionally(failure)
                                } else {
                                    future.complete(value)
                                }
                            }
                    },
                    150,
                )
            } else {
                ready?.recycle()
                // A null error here means the page did not confirm and the deadline has passed.
                future.completeExceptionally(error ?: IllegalStateException("CAPTURE_PAGE_CHANGED"))
            }
        }
    }
}
