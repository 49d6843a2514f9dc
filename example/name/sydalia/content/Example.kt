/*
 * The start: Robolectric launches the real MainActivity from the manifest with a share intent, and
 * this class plays the Dart side only. It listens for onUrlsReady, calls takePending, then picks a
 * backup folder on the storage stand-in (answering the system's picker) and uses it, printing what
 * each call returns. Run with: mvn -q test -Dtest=Example
 */
package name.sydalia.content

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import com.android.externalstorage.FolderDocumentsProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DocumentsResolverShadow::class])
class Example {
    @Test
    fun run() {
        // The system registers its storage provider; the picker below answers with a folder of it.
        registerStorageProvider()
        val share = { text: String -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, share("读这篇 https://example.org/post/1。")).setup()
        val activity = controller.get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        dart.dartListeners["content/incoming"] = { println("Android -> Dart: ${it.method}") }
        println("takePending -> ${dart.call("content/incoming", "takePending")}")
        controller.newIntent(share("also see https://example.org/post/2, thanks"))
        shadowOf(Looper.getMainLooper()).idle()
        println("takePending -> ${dart.call("content/incoming", "takePending")}")

        var handle = ""
        fun backup(method: String, vararg args: Pair<String, Any?>) =
            dart.call("content/backup_dir", method, mapOf("handle" to handle, *args)).also { reply ->
                val shown = args.joinToString { (k, v) -> "$k=" + if (v is ByteArray) "\"${String(v)}\"" else "$v" }
                println("$method($shown) -> " + ((reply.value as? ByteArray)?.let { "\"${String(it)}\"" } ?: "$reply"))
            }

        val reply = backup("pickDirectory")
        val picker = shadowOf(activity).nextStartedActivityForResult
        File(Environment.getExternalStorageDirectory(), "Backups").mkdirs()
        val folder = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Backups")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
        handle = reply.value as String
        println("pickDirectory answered -> $handle")

        backup("testWritable")
        backup("writeFile", "name" to "notes-1.gz", "bytes" to "first".toByteArray())
        backup("writeFile", "name" to "notes-2.gz", "bytes" to "second".toByteArray())
        backup("listFiles", "prefix" to "notes-")
        File(Environment.getExternalStorageDirectory(), "Backups/2026/old.gz").apply { parentFile!!.mkdirs(); writeText("older") }
        @Suppress("UNCHECKED_CAST")
        val nodes = (backup("listTree").value as Map<String, Any>)["nodes"] as List<Map<String, Any>>
        backup("readFile", "name" to "notes-1.gz")
        val old = nodes.single { it["relPath"] == "2026/old.gz" }["docId"]
        backup("readDocument", "docId" to old)
        backup("deleteFile", "name" to "notes-2.gz")
        backup("listFiles")
        controller.destroy()
    }
}
