package name.sydalia.content

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import com.android.externalstorage.FolderDocumentsProvider
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DocumentsResolverShadow::class])
class BackupDirPluginTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger
    private lateinit var storage: File
    private lateinit var handle: String

    @Before
    fun startWithStorage() {
        registerStorageProvider()
        storage = Environment.getExternalStorageDirectory()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        handle = tree("primary:")
    }

    private fun tree(docId: String) =
        DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, docId).toString()

    private fun call(method: String, vararg args: Pair<String, Any?>) =
        messenger.call("content/backup_dir", method, mapOf("handle" to handle, *args))

    /** Answers the picker that the last pickDirectory started, as the system's would. */
    private fun answerPicker(resultCode: Int, treeUri: String?) {
        val shadow = shadowOf(controller.get())
        val started = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.action)
        shadow.receiveResult(started.intent, resultCode, Intent().setData(treeUri?.let { android.net.Uri.parse(it) }))
    }

    private fun file(path: String, text: String) = File(storage, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun pickDirectoryReturnsTheTreeUriWithPersistedGrant() {
        val reply = call("pickDirectory")
        assertFalse(reply.done)
        answerPicker(Activity.RESULT_OK, handle)
        assertEquals(handle, reply.value)
        val grant = controller.get().contentResolver.persistedUriPermissions.single()
        assertEquals(handle, grant.uri.toString())
        assertTrue(grant.isReadPermission && grant.isWritePermission)
    }

    @Test
    fun pickDirectoryCancelledOrReplacedAnswersNullAndCancelled() {
        val first = call("pickDirectory")
        val second = call("pickDirectory")
        assertEquals("cancelled", first.errorCode)
        answerPicker(Activity.RESULT_CANCELED, null)
        assertTrue(second.done)
        assertNull(second.value)
    }

    @Test
    fun pickDirectoryIsStillAnsweredAfterAConfigurationChange() {
        val plugin = BackupDirPlugin()
        plugin.onAttachedToActivity(ActivityPluginBinding(controller.get()))
        val reply = BinaryMessenger.Reply()
        plugin.onMethodCall(MethodCall("pickDirectory", null), reply)
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(controller.get()))
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        plugin.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(android.net.Uri.parse(handle)))
        assertEquals(handle, reply.value)
    }

    @Test
    fun testWritableLeavesNoProbe() {
        assertEquals(true, call("testWritable").value)
        assertEquals(emptyList<String>(), storage.list()!!.toList())
    }

    @Test
    fun writeFileReplacesAndReadFileReturnsTheBytes() {
        assertEquals("b.gz", call("writeFile", "name" to "b.gz", "bytes" to byteArrayOf(1, 2, 3)).value)
        assertEquals("b.gz", call("writeFile", "name" to "b.gz", "bytes" to byteArrayOf(9)).value)
        assertEquals(listOf("b.gz"), storage.list()!!.toList())
        assertArrayEquals(byteArrayOf(9), call("readFile", "name" to "b.gz").value as ByteArray)
    }

    @Test
    fun listFilesFiltersRootFilesByPrefix() {
        file("backup-1.gz", "12")
        file("other.gz", "3")
        file("sub/backup-2.gz", "4")
        @Suppress("UNCHECKED_CAST")
        val listed = call("listFiles", "prefix" to "backup").value as List<Map<String, Any>>
        assertEquals(listOf("backup-1.gz"), listed.map { it["name"] })
        assertEquals(2L, listed[0]["size"])
        assertEquals(File(storage, "backup-1.gz").lastModified(), listed[0]["lastModified"])
        assertEquals(3, (call("listFiles").value as List<*>).size)
    }

    @Test
    fun listTreeWalksSubfoldersSkipsHiddenAndReadDocumentOpensItsDocIds() {
        file("a/b.gz", "inner")
        file("c.gz", "top")
        file(".hidden/d.gz", "x")
        file(".e.gz", "x")
        @Suppress("UNCHECKED_CAST")
        val tree = call("listTree").value as Map<String, Any>
        @Suppress("UNCHECKED_CAST")
        val nodes = tree["nodes"] as List<Map<String, Any>>
        assertEquals(false, tree["truncated"])
        assertEquals(setOf("a/b.gz", "c.gz"), nodes.map { it["relPath"] }.toSet())
        val inner = nodes.single { it["relPath"] == "a/b.gz" }
        assertEquals("b.gz", inner["name"])
        assertEquals(5L, inner["size"])
        assertArrayEquals("inner".toByteArray(), call("readDocument", "docId" to inner["docId"]).value as ByteArray)
    }

    @Test
    fun listTreeStopsAtMaxEntriesAndSaysTruncated() {
        for (i in 1..3) file("a/$i.gz", "$i")
        file("z.gz", "z")
        @Suppress("UNCHECKED_CAST")
        val tree = call("listTree", "maxEntries" to 2).value as Map<String, Any>
        assertEquals(true, tree["truncated"])
        assertEquals(2, (tree["nodes"] as List<*>).size)
    }

    @Test
    fun deleteFileSaysWhetherARootFileWasDeleted() {
        file("b.gz", "x")
        assertEquals(true, call("deleteFile", "name" to "b.gz").value)
        assertFalse(File(storage, "b.gz").exists())
        assertEquals(false, call("deleteFile", "name" to "b.gz").value)
    }

    @Test
    fun errorsMapToTheirCodes() {
        assertEquals("io_error", call("readFile", "name" to "missing.gz").errorCode)
        assertEquals("io_error", call("writeFile", "name" to "b.gz").errorCode)
        assertEquals("io_error", messenger.call("content/backup_dir", "listFiles", emptyMap<String, Any>()).errorCode)
        assertTrue(call("rename").notImplemented)
        file("a/in.gz", "x")
        file("out.gz", "x")
        handle = tree("primary:a")
        assertEquals("permission_lost", call("readDocument", "docId" to "primary:out.gz").errorCode)
        val detached = BinaryMessenger.Reply()
        BackupDirPlugin().onMethodCall(MethodCall("listFiles", mapOf("handle" to handle)), detached)
        assertEquals("no_activity", detached.errorCode)
    }
}
