package name.sydalia.content

import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger
    private var notified = 0

    private fun share(text: String?, type: String = "text/plain") =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        messenger.dartListeners["content/incoming"] = { if (it.method == "onUrlsReady") notified++ }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    private fun takePending() = messenger.call("content/incoming", "takePending").value

    // The queue outlives activities, so each test starts from an empty one.
    @Before
    fun drainQueue() {
        start()
        takePending()
        controller.destroy()
        notified = 0
    }

    @Test
    fun startServesTakePendingAndRegistersBackupDir() {
        start()
        val info = controller.get().packageManager.getActivityInfo(controller.get().componentName, 0)
        assertEquals(R.style.LaunchTheme, info.themeResource)
        assertEquals(emptyList<String>(), takePending())
        assertEquals("error io_error", messenger.call("content/backup_dir", "listFiles", emptyMap<String, Any>()).toString())
        assertTrue(messenger.call("content/incoming", "other").notImplemented)
    }

    @Test
    fun sharedTextQueuesItsFirstUrlAtLaunchAndOnNewIntent() {
        start(share("look: https://a.example/x?y=1, then https://b.example/z"))
        // The launch's notice is posted before the Dart side listens; the one from onNewIntent arrives.
        newIntent(share("再看 https://b.example/z。"))
        assertEquals(1, notified)
        assertEquals(listOf("https://a.example/x?y=1", "https://b.example/z"), takePending())
    }

    @Test
    fun takePendingDrainsInOrderAndTheSameUrlCanBeQueuedAgain() {
        start(share("https://a.example/1"))
        newIntent(share("https://a.example/2"))
        assertEquals(listOf("https://a.example/1", "https://a.example/2"), takePending())
        assertEquals(emptyList<String>(), takePending())
        newIntent(share("https://a.example/1"))
        assertEquals(listOf("https://a.example/1"), takePending())
    }

    @Test
    fun urlIsQueuedOnceWhileNotTaken() {
        start()
        newIntent(share("https://a.example/1"))
        newIntent(share("again https://a.example/1"))
        assertEquals(1, notified)
        assertEquals(listOf("https://a.example/1"), takePending())
    }

    @Test
    fun textWithoutUrlBlankTextAndOtherTypesQueueNothing() {
        start(share("no link here"))
        newIntent(share("   "))
        newIntent(share("https://a.example/img", "image/png"))
        newIntent(Intent(Intent.ACTION_VIEW).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://a.example/v"))
        assertEquals(0, notified)
        assertEquals(emptyList<String>(), takePending())
    }

    @Test
    fun extractUrlTrimsAsciiAndFullWidthTrailingPunctuation() {
        assertEquals("http://a.example/p", MainActivity.extractUrl("at http://a.example/p.,; now"))
        assertEquals("https://a.example/p", MainActivity.extractUrl("https://a.example/p，。、；"))
        assertEquals("https://a.example/p!", MainActivity.extractUrl("https://a.example/p!"))
        assertNull(MainActivity.extractUrl("ftp://a.example/p"))
        assertNull(MainActivity.extractUrl(null))
    }
}
