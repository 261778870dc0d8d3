/*
 * Runs the app under Robolectric as a scripted session. It launches BrowseActivity, or a player on
 * -Dvideo, then runs the space-separated -Dsteps one by one and prints the screen after each: the
 * activity, visible texts with their ids, new toasts, the open dialog, and the player and session
 * state. A stack of ActivityControllers stands for the app's activities. launch pushes a new one
 * or reuses a player, while follow brings in activities the app started and pops those that
 * finished; every key, pick and open goes through these, keeping the stack in step with the app.
 * At the end the top activity is drawn to a PNG.
 */
package ru.welleza.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start: runs the app in Robolectric, its host, as a user with a remote would. Its
 * properties (-Dvideo, -Dextras, -Dsteps, -Dpng, -Droot, -Doutputs) are in the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Activities from bottom to top; the last one receives the keys.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val current get() = stack.lastOrNull()?.get()
    /**
     * The number of toasts already printed, so that show prints only new ones.
     */
    private var toasts = 0

    @Test fun run() {
        // A remote, not a touch screen, drives the app.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // -Droot moves external storage to that folder.
        System.getProperty("root")?.let { ShadowEnvironment.setExternalStorageDirectory(File(it).absoluteFile.toPath()) }
        val video = System.getProperty("video").orEmpty()
        System.getProperty("outputs")?.let { Host.outputs(*it.split(',').toTypedArray()) }
        // With no -Dvideo the browser starts; otherwise a VIEW intent for the video, with the
        // -Dextras added.
        launch(if (video.isEmpty()) Intent(app, BrowseActivity::class.java) else withExtras(Host.view(video)))
        show("start")
        // Steps are split on spaces with blanks dropped, and the loop stops once no activity is
        // left.
        for (step in System.getProperty("steps").orEmpty().split(' ').filter { it.isNotBlank() }) {
            if (current == null) break
            // Step forms: wait:S, hold:KEY:S, pick:N, open:PATH (everything after the first colon,
            // so a path may contain colons), and session:NAME[:LONG]; anything else is a key name
            // tapped once. For example, hold:DPAD_RIGHT:2.5 holds for 2500 ms.
            val parts = step.split(':')
            when (parts[0]) {
                "wait" -> Host.advance((parts[1].toDouble() * 1000).toLong())
                "hold" -> key(parts[1], (parts[2].toDouble() * 1000).toLong())
                "pick" -> pick(parts[1].toInt())
                "open" -> launch(Host.view(step.substringAfter(':')))
                "session" -> Host.session(current as PlayerActivity, parts[1], *listOfNotNull(parts.getOrNull(2)?.toLong()).toTypedArray())
                    .also { Host.advance(300) }
                else -> key(step, 0)
            }
            show(step)
        }
        // A PNG is written only if an activity is still open.
        current?.let(::png)
    }

    private fun withExtras(intent: Intent): Intent {
        // -Dextras is name=value pairs split on ';'; pairs with no '=' are skipped, and only the
        // first '=' splits, so a value may contain '='.
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }.forEach { pair ->
            val (name, value) = pair.split('=', limit = 2)
            when {
                // The index is stored as an Int. A value containing '|', or the playlist extra,
                // becomes a string list with each path turned into a URI, and names starting with
                // "subtitle" get the same path conversion.
                name == PlayerActivity.EXTRA_PLAYLIST_INDEX -> intent.putExtra(name, value.toInt())
                '|' in value || name == PlayerActivity.EXTRA_PLAYLIST ->
                    intent.putStringArrayListExtra(name, ArrayList(value.split('|').map(::uri)))
                else -> intent.putExtra(name, if (name.startsWith("subtitle")) uri(value) else value)
            }
        }
        return intent
    }

    private fun uri(path: String) = if (path.startsWith("/")) Uri.fromFile(File(path)).toString() else path

    /** Starts an activity of the app the way Android would; a running player gets onNewIntent. */
    private fun launch(intent: Intent) {
        // An intent with no component goes to PlayerActivity, set on the app's own package.
        intent.setClassName(app, intent.component?.className ?: PlayerActivity::class.java.name)
        // Finds the lowest activity on the stack with the same class.
        val running = stack.indexOfFirst { it.get().javaClass.name == intent.component!!.className }
        // Only a player is reused: everything above it is torn down and it gets onNewIntent, while
        // any other class gets a new instance on top.
        if (running >= 0 && intent.component!!.className == PlayerActivity::class.java.name) {
            while (stack.size > running + 1) stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack[running].newIntent(intent)
        } else {
            // The old top is only stopped, so it stays on the stack and can be restarted once the
            // new one finishes.
            stack.lastOrNull()?.pause()?.stop()
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(
                Class.forName(intent.component!!.className) as Class<Activity>, intent
            ).create()
            stack += controller
            // An activity that finishes in onCreate goes no further, and follow pops it later.
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            allow(controller.get())
        }
        // Every launch ends with 300 ms of advanced time.
        Host.advance(300)
    }

    /** Answers the app's permission request as a user who allows it. */
    private fun allow(activity: Activity) {
        // Nothing happens if the activity asked for no permission.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        // The grant is recorded on the application and reported to the activity as granted for
        // every requested permission.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    private fun key(name: String, holdMs: Long) {
        // Key names are KEYCODE_ names without the prefix, such as DPAD_LEFT; an unknown name
        // stops the run.
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "no key $name" }
        val down = SystemClock.uptimeMillis()
        // Worked number: a holdMs of 300 sends repeats 1 to 6 at 50 ms intervals, all with the
        // first down's time, then the up 50 ms later; a holdMs of 0 is a plain tap.
        send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        var repeat = 0
        while (repeat * REPEAT_MS < holdMs) {
            Host.advance(REPEAT_MS)
            send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, ++repeat))
        }
        Host.advance(50)
        send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        // Another 250 ms after release, so a tap takes 300 ms of clock in all.
        Host.advance(250)
    }

    private fun send(event: KeyEvent) {
        val dialog = dialog()
        // An open dialog receives the key instead of the activity.
        val taken = if (dialog != null) dialog.dispatchKeyEvent(event) else current?.dispatchKeyEvent(event) == true
        // As a device's view root does, an arrow that nothing took moves the focus.
        val direction = ARROWS[event.keyCode]
        // Focus moves only on a down event of an arrow key that nothing consumed.
        if (!taken && direction != null && event.action == KeyEvent.ACTION_DOWN)
            (dialog?.currentFocus ?: current?.currentFocus)?.focusSearch(direction)?.requestFocus(direction)
        // Runs follow after each key so that started or finished activities are handled at once.
        follow()
    }

    private fun pick(row: Int) {
        val dialog = dialog()
        if (dialog != null) {
            // A dialog without rows: its button N, 0 the positive, 1 the negative.
            if (dialog.listView == null) dialog.getButton(AlertDialog.BUTTON_POSITIVE - row).performClick()
            else shadowOf(dialog).clickOnItem(row)
        } else {
            // With no dialog, the first AdapterView in the activity's view tree is clicked; the
            // child is found by subtracting the first visible position, so the row must be on
            // screen.
            val list = views(current!!.window.decorView).filterIsInstance<AdapterView<*>>().first()
            list.performItemClick(list.getChildAt(row - list.firstVisiblePosition), row, list.getItemIdAtPosition(row))
        }
        Host.advance(300)
        follow()
    }

    /** Takes the activity that the app started, and drops the ones that finished. */
    private fun follow() {
        val activity = current ?: return
        // Only activities in the app's own package are launched; any other intent is printed with
        // its extra names.
        shadowOf(activity).nextStartedActivity?.let { started ->
            if (started.component?.packageName == app.packageName) launch(started)
            else println("  started: $started ${started.extras?.keySet()?.joinToString()}")
        }
        // Pops every finished activity from the top, restarting and resuming the one below, as
        // when returning to it.
        while (stack.isNotEmpty() && stack.last().get().isFinishing) {
            val done = stack.removeAt(stack.size - 1)
            // Pause is sent only when the decor view is attached to a window, which an activity
            // finished in onCreate never reached.
            if (done.get().lifecycle()) done.pause()
            done.stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
        if (stack.isEmpty()) println("  the app has closed")
    }

    private fun Activity.lifecycle() = window.decorView.isAttachedToWindow

    /**
     * Only an AlertDialog that is still showing counts; a dismissed latest dialog gives null.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /**
     * Lists a view and all its descendants depth first, the view itself first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun show(step: String) {
        follow()
        println("== $step")
        val activity = current ?: return
        // Prints the activity class and the resource name of its theme.
        println("  ${activity.javaClass.simpleName}, ${activity.resources.getResourceEntryName(activity.themeResId)}")
        // Visible, non-blank TextViews in tree order, each prefixed with its id name when it has
        // one, with continuation lines indented and the focused view marked.
        val texts = views(activity.window.decorView)
            .filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .joinToString("\n    ") { v ->
                val id = if (v.id > 0) activity.resources.getResourceEntryName(v.id) + ": " else ""
                id + (v as TextView).text.toString().replace("\n", "\n      ") + if (v.isFocused) "  [focus]" else ""
            }
        println("  screen:\n    $texts")
        // The shown-toast count only grows, so each new toast is printed once; if several came
        // between steps, only the latest is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        dialog()?.let { d ->
            println("  dialog: ${shadowOf(d).title}")
            shadowOf(d).message?.let { println("    $it") }
            // Rows are printed with their indexes, which are the numbers pick:N takes.
            if (d.listView != null) shadowOf(d).items?.forEachIndexed { i, item -> println("    $i: $item") }
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).mapNotNull { d.getButton(it)?.text }
                .filter { it.isNotEmpty() }.forEach { println("    [$it]") }
        }
        (activity as? PlayerActivity)?.player?.let { p ->
            val state = mapOf(Player.STATE_IDLE to "idle", Player.STATE_BUFFERING to "buffering",
                Player.STATE_READY to "ready", Player.STATE_ENDED to "ended")[p.playbackState]
            println("  player: $state${if (p.isPlaying) ", playing" else ""}, " +
                "${Fmt.time(p.currentPosition)} / ${Fmt.time(p.duration)}")
            // The private session field is read by reflection when present.
            Host.field(activity, "session")?.let { println("  session: ${Host.field(it, "mPlaybackState")}") }
        }
    }

    private fun png(activity: Activity) {
        val root = activity.window.decorView
        // At least 1×1, since a window never laid out has zero size and createBitmap rejects zero
        // sizes.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // -Dpng names the file, with target/screen.png otherwise, relative to the working
        // directory.
        val file = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: $file")
    }

    companion object {
        /** The remote's key repeat while a key is held. */
        const val REPEAT_MS = 50L
        /**
         * Focus directions for arrow keys that nothing consumed, used by send.
         */
        val ARROWS = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)
    }
}
