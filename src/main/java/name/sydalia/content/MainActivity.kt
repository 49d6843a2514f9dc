/*
 * Receives text shared into the app, takes the first web URL out of it, and hands the queued URLs
 * to Dart over the content/incoming channel. Both onCreate and onNewIntent feed handleIntent,
 * which extracts and enqueues the URL and then signals Dart with onUrlsReady. Dart then calls
 * takePending, which drains the queue. The queue, channel and handler live in the companion
 * object, so all activity instances share them, and the queue is guarded by its own lock.
 */
package name.sydalia.content

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Android 端入口。
 *
 * - 注册 BackupDirPlugin，并在 content/incoming 通道上提供 takePending，返回缓存的
 *   分享 URL（可能多条）。分享进来的文本中的 URL 会被缓存，并通过 onUrlsReady 通知 Dart 侧。
 *
 * - 继承 AudioServiceActivity 以配合 audio_service。
 */
class MainActivity : AudioServiceActivity() {

    companion object {
        private const val CHANNEL = "content/incoming"

        private var channel: MethodChannel? = null
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Outlives any single activity. A URL stays here until takePending drains it, even if the
         * notification to Dart was never delivered.
         */
        private val pendingUrls = mutableListOf<String>()
        /**
         * Matches greedily up to the next whitespace, so trailing punctuation is captured and has
         * to be trimmed afterwards.
         */
        private val URL_REGEX = Regex("""https?://\S+""")

        /** 取文本中第一个 http(s) URL，并去掉结尾的标点。 */
        fun extractUrl(text: String?): String? {
            if (text.isNullOrBlank()) return null
            return URL_REGEX.find(text)?.value?.trimEnd(
                '.', ',', ';', '，', '。', '、', '；',
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handling the launching intent here means a share that starts the app is queued too. A
        // recreated activity gets the same intent again, which was already handled.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // 注册 BackupDirPlugin，提供 content/backup_dir 通道。
        flutterEngine.plugins.add(BackupDirPlugin())
        // Dart 侧调 takePending 取走缓存的 URL，取后清空缓存。
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger, CHANNEL
        ).also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "takePending" -> {
                        // Copying and clearing under one lock means a URL enqueued at the same
                        // time lands either in this snapshot or in the next one.
                        val snapshot = synchronized(pendingUrls) {
                            val copy = ArrayList(pendingUrls)
                            pendingUrls.clear()
                            copy
                        }
                        result.success(snapshot)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDestroy() {
        channel?.setMethodCallHandler(null)
        channel = null
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("text/") == true) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            val url = extractUrl(text) ?: return
            enqueueUrl(url)
        }
    }

    private fun enqueueUrl(url: String) {
        synchronized(pendingUrls) {
            // Duplicates are dropped only against URLs not yet taken, so after takePending the
            // same URL can be queued again. A duplicate also returns before any notification is
            // posted.
            if (url in pendingUrls) return
            pendingUrls.add(url)
        }
        // The notification is posted to the main looper. If the channel is null at that point, the
        // signal is dropped, but the URL stays queued for takePending.
        mainHandler.post {
            channel?.invokeMethod("onUrlsReady", null)
        }
    }
}
