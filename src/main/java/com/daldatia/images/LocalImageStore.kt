/*
 * Keeps, per scope string, a document tied to one page URL without its fragment, and maps
 * validated local PNG files to marked copies of their original http(s) image URLs. begin must run
 * for a scope before register. register checks that the page still matches, validates both URLs
 * and the file, then issues a URL carrying PARAMETER with a random value. resolve turns that URL
 * back into the file and page origin, and close drops the scope. The per-document maps are guarded
 * by synchronizing on the document object.
 */
package com.daldatia.images

import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object LocalImageStore {
  const val PARAMETER = "__aimanga_image"
  // PNG file signature
  private val pngSignature = byteArrayOf(
    0x89.toByte(),
    0x50.toByte(),
    0x4E.toByte(),
    0x47.toByte(),
    0x0D.toByte(),
    0x0A.toByte(),
    0x1A.toByte(),
    0x0A.toByte(),
  )
  private val documents = ConcurrentHashMap<String, Document>()

  data class Resource(val file: File, val pageOrigin: String)

  /**
   * Returns false when the existing document is kept and only its page is updated. Returns true
   * when a new document replaces the old one and drops its registrations. A URI parse failure
   * counts as a different origin.
   */
  fun begin(scope: String, page: String, keepExisting: Boolean = false): Boolean {
    val pageKey = page.substringBefore('#')
    val existing = documents[scope]
    // Keep the existing document when staying on the same http(s) origin
    if (
      keepExisting && existing != null && runCatching {
        val current = URI(existing.page)
        val next = URI(pageKey)
        current.scheme in listOf("http", "https") &&
          current.host != null &&
          current.userInfo == null &&
          next.userInfo == null &&
          current.scheme == next.scheme &&
          current.rawAuthority == next.rawAuthority
      }.getOrDefault(false)
    ) {
      existing.page = pageKey
      return false
    }
    documents[scope] = Document(pageKey)
    return true
  }

  fun close(scope: String) { documents.remove(scope) }

  /**
   * True when any query pair is named PARAMETER, as in "a=1&__aimanga_image=x". A URL with no
   * query gives false.
   */
  fun marked(url: String) =
    URI(url).rawQuery?.split('&')?.any { it.substringBefore('=') == PARAMETER } == true

  fun register(scope: String, page: String, original: String, file: File, root: File): String {
    val document = documents[scope] ?: throw IllegalStateException("IMAGE_DOCUMENT_MISSING")
    val pageKey = page.substringBefore('#')
    if (document.page != pageKey) throw IllegalArgumentException("DOCUMENT_CHANGED")
    val uri = URI(original.removePrefix("blob:"))
    val pageUri = URI(page)
    require(pageUri.scheme in listOf("http", "https") && pageUri.host != null && pageUri.userInfo == null)
    require(
      uri.scheme in listOf("http", "https") &&
        uri.host != null &&
        uri.userInfo == null &&
        !marked(uri.toString()),
    )
    // A blob URL must share the page's scheme and authority.
    if (original.startsWith("blob:")) {
      require(uri.scheme == pageUri.scheme && uri.rawAuthority == pageUri.rawAuthority)
    }
    val canonicalFile = file.canonicalFile
    // After canonicalizing, the file must lie strictly under root and be between 8 bytes and 40
    // MiB.
    require(
      canonicalFile.path.startsWith(root.canonicalPath + File.separator) &&
        canonicalFile.isFile &&
        canonicalFile.length() in 8L..(40L * 1024 * 1024),
    )
    FileInputStream(canonicalFile).use { input ->
      val signature = ByteArray(8)
      if (input.read(signature) != 8 || !signature.contentEquals(pngSignature)) {
        throw IllegalArgumentException("IMAGE_FORMAT_INVALID")
      }
    }
    synchronized(document) {
      // Re-checks identity, since begin or close may have replaced the document after it was read
      // without the lock.
      if (documents[scope] !== document) throw IllegalStateException("DOCUMENT_CHANGED")
      val key = original + "\n" + canonicalFile.path
      // The same original and file pair gets back the URL it was first issued.
      document.files[key]?.let { return it }
      val separator = if (uri.rawQuery == null) "?" else "&"
      val localUrl = uri.toString().substringBefore('#') +
        "$separator$PARAMETER=${UUID.randomUUID()}"
      val pageOrigin = URI(page).run { "$scheme://$rawAuthority" }
      document.urls[localUrl] = Resource(canonicalFile, pageOrigin)
      document.files[key] = localUrl
      return localUrl
    }
  }

  fun resolve(scope: String, url: String): Resource? {
    val document = documents[scope] ?: return null
    synchronized(document) {
      // Gives null once the file no longer exists.
      return document.urls[url]?.takeIf { it.file.isFile }
    }
  }

  private class Document(@Volatile var page: String) {
    val files = mutableMapOf<String, String>()
    val urls = mutableMapOf<String, Resource>()
  }
}
