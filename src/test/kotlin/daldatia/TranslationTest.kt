/*
 * Tests the translation module through the Host against a local PackServer. The server serves a
 * copy of the stub packs in the cache directory, so a test can tamper with a served file without
 * touching the originals. Prepared packs land under noBackupFilesDir, and the tests treat a pack's
 * ready file as the sign that it is complete. stop closes the server and destroys the modules
 * after each test.
 */
package daldatia

import example.Host
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import packserver.PackServer

@RunWith(RobolectricTestRunner::class)
class TranslationTest {
  private val context = RuntimeEnvironment.getApplication()
  private val host = Host(context)
  /**
   * Initializers run in order, so the copy exists before the server starts on it.
   */
  private val packs = File(context.cacheDir, "served").also { File("stubs/language-packs").copyRecursively(it) }
  private val server = PackServer(packs, File(System.getProperty("packKeystore")), "changeit")
  private val folder = File(context.noBackupFilesDir, "translation/ko-en-2026.1")

  @After
  fun stop() {
    server.close()
    host.destroy()
  }

  private fun call(function: String, vararg arguments: Any?) = host.call("DaldaTiaTranslation", function, *arguments)

  @Test
  fun licensesAndConstants() {
    assertTrue((call("licenses").value as String).contains("OpenCV"))
    assertEquals(true, host.definitions.getValue("DaldaTiaTranslation").constants.getValue("available")())
  }

  @Test
  fun prepareDownloadsAPackWithProgress() {
    assertEquals(listOf("ko-en"), (call("status", listOf("ko-en", "en-es")).value as Map<*, *>)["missing"])
    // true confirms the download. The last event that Host collected reports file 4 of 4 for
    // ko-en.
    assertFalse(call("prepare", listOf("ko-en"), true).rejected)
    assertTrue(File(folder, "ready").isFile)
    assertTrue(File(folder, "model.yml").readText().contains("models: [model.ko-en.txt]"))
    val last = host.events.last().second!!
    assertEquals(4, last["file"])
    assertEquals(4, last["files"])
    assertEquals("ko-en", last["key"])
    assertEquals(listOf("ko-en"), (call("status", listOf("ko-en", "en-es")).value as Map<*, *>)["ready"])
  }

  @Test
  fun prepareRejectsBadFilesAndUnconfirmedDownloads() {
    val refused = call("prepare", listOf("ko-en"), false)
    assertEquals("DOWNLOAD_CONFIRMATION_REQUIRED", refused.message)
    // After one served vocabulary file is changed, the pack fails validation and no ready file is
    // written.
    File(packs, "ko-en-2026.1/vocab.en.txt").appendText("tampered\n")
    val tampered = call("prepare", listOf("ko-en"), true)
    assertEquals("LANGUAGE_PACK_FAILED", tampered.code)
    assertEquals("LANGUAGE_PACK_INVALID", tampered.message)
    assertFalse(File(folder, "ready").exists())
    assertEquals("LANGUAGE_NOT_SUPPORTED", call("status", listOf("xx-yy")).message)
  }

  @Test
  fun translateWithOneAndTwoPacks() {
    assertEquals("DEVICE_TRANSLATION_FAILED", call("translate", listOf("en-es"), listOf("hello")).code)
    // en-es prepares with confirmation false, unlike ko-en in the test above.
    assertFalse(call("prepare", listOf("en-es"), false).rejected)
    assertEquals(listOf("dónde estás tú, mi amigo?"), call("translate", listOf("en-es"), listOf("Where are you, my friend?")).value)
    // Eleven texts in one batch are refused as INVALID_TEXT_BATCH.
    assertEquals("INVALID_TEXT_BATCH", call("translate", listOf("en-es"), List(11) { "hello" }).message)
    assertFalse(call("prepare", listOf("ko-en", "en-es"), true).rejected)
    // With both packs, Korean input comes out in Spanish, and translate still works after
    // cancelAndRelease.
    assertEquals(listOf("hola amigo"), call("translate", listOf("ko-en", "en-es"), listOf("안녕 친구")).value)
    assertFalse(call("cancelAndRelease").rejected)
    assertEquals(listOf("noche"), call("translate", listOf("en-es"), listOf("night")).value)
  }
}
