// Stand-in for the language-pack server at https://api-test.example/language-packs, which can't be
// had here: an HTTPS server on this machine that serves each pack file gzipped at
// /language-packs/<id>-<version>/<name>.gz from a folder of pack data (stubs/language-packs).
// Runs and tests point api-test.example at this machine with -Djdk.net.hosts.file=stubs/hosts and
// trust its self-signed certificate with -Djavax.net.ssl.trustStore.
package packserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.zip.GZIPOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class PackServer(root: File, keystore: File, password: String, port: Int = 443) : AutoCloseable {
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  init {
    val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
      init(keys, password.toCharArray())
    }
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
    server.createContext("/language-packs/") { exchange ->
      exchange.use {
        val match = Regex("/language-packs/([a-z]{2,3}-[a-z]{2,3}-[A-Za-z0-9.]+)/([a-zA-Z0-9._-]+)\\.gz")
          .matchEntire(exchange.requestURI.path)
        val file = match?.let { File(root, it.groupValues[1] + "/" + it.groupValues[2]) }
        if (exchange.requestMethod != "GET" || file == null || !file.isFile) {
          exchange.sendResponseHeaders(404, -1)
          return@use
        }
        val body = ByteArrayOutputStream().also { bytes -> GZIPOutputStream(bytes).use { it.write(file.readBytes()) } }
        exchange.responseHeaders.add("Content-Type", "application/gzip")
        exchange.sendResponseHeaders(200, body.size().toLong())
        exchange.responseBody.use { body.writeTo(it) }
      }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
