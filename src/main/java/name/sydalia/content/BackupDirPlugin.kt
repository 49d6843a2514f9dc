/*
 * Bridges a Flutter method channel to the Storage Access Framework so Dart code can pick a backup
 * directory and then read, write, list and delete files in it. pickDirectory starts the system
 * tree picker and keeps its Result in pendingPick until onActivityResult answers with the tree URI
 * string, and every other call passes that string back as the handle. onMethodCall dispatches on
 * the method name and finds root-level files by display name through docUriByName. It maps
 * SecurityException to permission_lost and any other exception to io_error. listTree walks
 * subdirectories depth-first and reports through the treeTruncated field whether it stopped at its
 * entry cap. Every call needs an attached activity, because that activity's content resolver does
 * the work.
 */
package name.sydalia.content

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/**
 * 用户可见的备份目录（SAF 树 URI），以及在其中 get/put/list 文件。
 *
 * handle 即树 URI 本身（已申请持久授权）。文件都在树的根层（不建子文件夹）。
 *
 * 写盘的内容按 Gzip 类型创建；读盘后返回字节。
 */
class BackupDirPlugin : FlutterPlugin, ActivityAware, MethodCallHandler, PluginRegistry.ActivityResultListener {

    companion object {
        private const val CHANNEL = "content/backup_dir"
        /**
         * Request code that onActivityResult uses to recognise the tree picker's reply. Any other
         * code is passed on by returning false.
         */
        private const val PICK_REQUEST = 7201
        /**
         * MIME type given to every document that writeFile creates, whatever the bytes actually
         * hold.
         */
        private const val MIME_GZIP = "application/gzip"
    }

    private var channel: MethodChannel? = null
    private var binding: ActivityPluginBinding? = null
    /**
     * The pickDirectory call that is still waiting for the picker. Only one is kept at a time, and
     * it is cleared once answered or when the activity detaches for good. It survives a
     * configuration change, so the recreated activity's picker result still answers it.
     */
    private var pendingPick: Result? = null
    /** 最近一次 listTree 是否因 maxEntries 上限被截断。 */
    private var treeTruncated: Boolean = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        // The listener is needed because the picker's answer arrives as an activity result, not
        // through the channel.
        binding.addActivityResultListener(this)
    }

    /**
     * A configuration change removes the listener and adds it again on reattach, and keeps any
     * pending pick.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        binding?.removeActivityResultListener(this)
        binding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges()
        pendingPick = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PICK_REQUEST) return false
        // A picker reply that arrives with no pending call is still consumed by returning true.
        val result = pendingPick ?: return true
        pendingPick = null
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            try {
                // Taking persistable read and write permission is what lets the returned handle be
                // used again in later sessions.
                binding?.activity?.contentResolver?.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (_: SecurityException) {
                // 持久授权失败时忽略，仍返回所选目录
            }
            result.success(uri.toString())
        } else {
            result.success(null)   // 用户取消：返回 null
        }
        return true
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Every method fails with no_activity while no activity is attached, including methods
        // that only need a content resolver.
        val activity = binding?.activity
        if (activity == null) {
            result.error("no_activity", "activity 未挂载", null)
            return
        }
        try {
            when (call.method) {
                "pickDirectory" -> {
                    // 已有进行中的目录选择时，先结束旧请求，由新请求取代。
                    pendingPick?.error("cancelled", "已有进行中的目录选择", null)
                    pendingPick = result
                    activity.startActivityForResult(
                        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_REQUEST
                    )
                }

                "testWritable" -> {
                    val handle = requireHandle(call)
                    // The probe is a real file written to the tree root. It is deleted again only
                    // when the write succeeded.
                    val probe = ".gc_probe"
                    val ok = writeFile(activity, handle, probe, "ok".toByteArray()) != null
                    if (ok) deleteFile(activity, handle, probe)
                    result.success(ok)
                }

                "writeFile" -> {
                    val handle = requireHandle(call)
                    val name = call.argument<String>("name") ?: throw IllegalArgumentException("name 缺失")
                    // bytes is read from the raw arguments map and must arrive as a ByteArray. Any
                    // other type makes the safe cast yield null, and the thrown exception is
                    // reported as io_error, as is a missing name.
                    val bytes = (call.arguments as Map<*, *>)["bytes"] as? ByteArray
                        ?: throw IllegalArgumentException("bytes 缺失")
                    val written = writeFile(activity, handle, name, bytes)
                    if (written == null) {
                        result.error("io_error", "创建文件失败", null)
                    } else {
                        result.success(written)
                    }
                }

                "readFile" -> {
                    val handle = requireHandle(call)
                    val name = call.argument<String>("name") ?: throw IllegalArgumentException("name 缺失")
                    val bytes = readFile(activity, handle, name)
                        ?: throw IllegalStateException("文件不存在: $name")
                    result.success(bytes)
                }

                "readDocument" -> {
                    val handle = requireHandle(call)
                    val docId = call.argument<String>("docId") ?: throw IllegalArgumentException("docId 缺失")
                    // The document is addressed directly by a docId from listTree, so it may sit
                    // in any subdirectory. readFile, by contrast, only searches the root by name.
                    val uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(handle), docId)
                    val bytes = activity.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IllegalStateException("文件不存在: $docId")
                    result.success(bytes)
                }

                "listFiles" -> {
                    val handle = requireHandle(call)
                    val prefix = call.argument<String>("prefix")
                    // A missing prefix becomes the empty string, which every name starts with, so
                    // all root-level files are returned.
                    result.success(listFiles(activity, handle, prefix ?: ""))
                }

                // 扫整棵树（含子目录）。
                "listTree" -> {
                    val handle = requireHandle(call)
                    val maxEntries = call.argument<Int>("maxEntries")
                    // The map's pairs are built in order, so listTree runs and sets treeTruncated
                    // before that field is read for the truncated entry. maxEntries defaults to
                    // 5000 when not given.
                    result.success(
                        mapOf(
                            "nodes" to listTree(activity, handle, maxEntries ?: 5000),
                            "truncated" to treeTruncated,
                        )
                    )
                }

                "deleteFile" -> {
                    val handle = requireHandle(call)
                    val name = call.argument<String>("name") ?: throw IllegalArgumentException("name 缺失")
                    result.success(deleteFile(activity, handle, name))
                }

                else -> result.notImplemented()
            }
        } catch (e: SecurityException) {
            result.error("permission_lost", e.message, null)   // 授权被撤销
        } catch (e: Exception) {
            result.error("io_error", e.message, null)
        }
    }

    private fun requireHandle(call: MethodCall): String =
        call.argument<String>("handle") ?: throw IllegalArgumentException("handle 缺失")

    private fun treeRootUri(handle: String): Uri {
        val tree = Uri.parse(handle)
        // Document URI of the tree's own root, used as the parent when creating files.
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    }

    private fun childrenUri(handle: String): Uri {
        val tree = Uri.parse(handle)
        // Query URI for the direct children of the tree root only, which is why listFiles and
        // docUriByName never see the contents of subdirectories.
        return DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
    }

    /** 在树根下创建文件（不建子文件夹）。
     *
     *  同名文件视同覆盖：先删旧再建，然后以 "wt" 打开写入。返回传入的文件名，创建失败返回 null。
     */
    private fun writeFile(activity: Activity, handle: String, name: String, bytes: ByteArray): String? {
        val resolver = activity.contentResolver
        // Any root file with the same display name is removed first, so a later lookup by that
        // name finds the new document. A failed delete, or one with nothing to delete, is ignored.
        deleteFile(activity, handle, name)   // 先删旧再建
        val doc = DocumentsContract.createDocument(
            resolver, treeRootUri(handle), MIME_GZIP, name
        ) ?: return null
        val out = resolver.openOutputStream(doc, "wt") ?: return name
        // use closes the stream after writing, even when write throws. In that case the exception
        // reaches onMethodCall and is reported as io_error.
        out.use { it.write(bytes) }
        return name
    }

    /** 列树根层文件（不递归子目录），返回 {name, size, lastModified} 列表。 */
    private fun listFiles(activity: Activity, handle: String, prefix: String): List<Map<String, Any>> {
        val resolver = activity.contentResolver
        val out = ArrayList<Map<String, Any>>()
        resolver.query(
            childrenUri(handle),
            arrayOf(
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            ),
            null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a display name are skipped. The filter is a plain, case-sensitive
                // startsWith on the name.
                val name = c.getString(0) ?: continue
                if (!name.startsWith(prefix)) continue
                out.add(
                    mapOf(
                        "name" to name,
                        "size" to c.getLong(2),
                        "lastModified" to c.getLong(3),
                    )
                )
            }
        }
        return out
    }

    /**
     * 递归列出整棵树中的文件（含子目录，跳过以 `.` 开头的项）。
     *
     * 文件条目带 `docId`，可直接交给 readDocument 打开；目录本身不作为条目返回。
     * 相对路径以 `/` 分隔。
     *
     * 达到 [maxEntries] 上限即停止并标记 [treeTruncated]，此时结果不完整。
     * 某个目录查询或读取出错时跳过该目录（授权被撤销时抛出 SecurityException）。DFS 遍历。
     */
    private fun listTree(activity: Activity, handle: String, maxEntries: Int): List<Map<String, Any>> {
        // Reset first so the flag describes only this walk. onMethodCall reads this shared field
        // right after the call returns.
        treeTruncated = false
        val resolver = activity.contentResolver
        val nodes = ArrayList<Map<String, Any>>()
        // 待遍历的目录栈：(document_id, 该目录的相对路径)
        val stack = ArrayDeque<Pair<String, String>>()
        // The walk starts at the tree root with an empty relative path, so top-level files get
        // their bare name as relPath.
        val rootDocId = DocumentsContract.getTreeDocumentId(Uri.parse(handle))
        stack.addLast(rootDocId to "")
        while (stack.isNotEmpty()) {
            // Checked before each directory, so nothing more is queried once the cap is reached.
            // With maxEntries of 0 or less, the result is empty and marked truncated.
            if (nodes.size >= maxEntries) { treeTruncated = true; break }
            val (docId, dirPath) = stack.removeLast()
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(Uri.parse(handle), docId)
            // A failed or null query skips this directory and its whole subtree, because its
            // children are never pushed onto the stack. A SecurityException ends the call as
            // permission_lost.
            val cursor = try {
                resolver.query(
                    childrenUri,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    ),
                    null, null, null
                )
            } catch (e: SecurityException) { throw e } catch (_: Exception) { null } ?: continue
            try {
                cursor.use { c ->
                    val fileNodes = ArrayList<Map<String, Any>>()
                    val dirs = ArrayList<Pair<String, String>>()
                    while (c.moveToNext()) {
                        val name = c.getString(0) ?: continue
                        if (name.startsWith(".")) continue   // 隐藏项整个跳过
                        val childDocId = c.getString(1)
                        // Directories are recognised only by the directory MIME type. They are
                        // queued for later and never added as nodes themselves.
                        val isDir = c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                        // For example, a file b.gz inside directory a gets the relPath a/b.gz.
                        val relPath = if (dirPath.isEmpty()) name else "$dirPath/$name"
                        if (isDir) {
                            dirs.add(childDocId to relPath)
                        } else {
                            // Example: with maxEntries 3 and a first directory holding five files,
                            // the loop stops at the fourth file and keeps the first three. Only
                            // subdirectories seen before that point are pushed, and the check at
                            // the top of the loop then ends the walk.
                            if (nodes.size + fileNodes.size >= maxEntries) { treeTruncated = true; break }
                            fileNodes.add(
                                mapOf(
                                    "relPath" to relPath,
                                    "name" to name,
                                    "isDir" to false,
                                    "size" to c.getLong(3),
                                    "lastModified" to c.getLong(4),
                                    "docId" to childDocId,
                                )
                            )
                        }
                    }
                    // Files are collected in a local list and merged only after the cursor loop.
                    // An exception while reading a directory therefore adds none of that
                    // directory's files.
                    nodes.addAll(fileNodes)
                    // 逆序压栈：后进先出下按原序遍历子目录。
                    for (d in dirs.asReversed()) stack.addLast(d)
                }
            } catch (_: Exception) {
            }
        }
        return nodes
    }

    /** 按文件名在树根层定位文档的 Uri。 */
    private fun docUriByName(activity: Activity, handle: String, name: String): Uri? {
        val resolver = activity.contentResolver
        val cursor = resolver.query(
            childrenUri(handle),
            arrayOf(
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            ),
            null, null, null
        ) ?: return null
        cursor.use { c ->
            while (c.moveToNext()) {
                if (c.getString(0) == name) {
                    // The first root child whose display name equals name exactly is returned, and
                    // later duplicates are never reached.
                    return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(handle), c.getString(1))
                }
            }
        }
        return null
    }

    private fun readFile(activity: Activity, handle: String, name: String): ByteArray? {
        // Returns null both when no root file has that name and when the provider gives no stream.
        // onMethodCall reports either case as a missing file.
        val uri = docUriByName(activity, handle, name) ?: return null
        val resolver = activity.contentResolver
        return resolver.openInputStream(uri)?.use { it.readBytes() }
    }

    private fun deleteFile(activity: Activity, handle: String, name: String): Boolean {
        val uri = docUriByName(activity, handle, name) ?: return false
        return try {
            // Any exception from the provider is turned into false rather than thrown, so a
            // failing delete inside writeFile does not abort the write.
            DocumentsContract.deleteDocument(activity.contentResolver, uri)
        } catch (_: Exception) {
            false
        }
    }
}
