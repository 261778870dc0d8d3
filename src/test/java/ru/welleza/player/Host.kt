package ru.welleza.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

/** The host's part shared by the tests and the start: media files, intents and the app's clock. */
object Host {
    /** A copy of a media file of src/test/resources/media under another name. */
    fun media(dir: File, name: String, resource: String = "clip.mp4"): File {
        dir.mkdirs()
        val out = File(dir, name)
        Host::class.java.getResourceAsStream("/media/$resource")!!.use { input ->
            out.outputStream().use { input.copyTo(it) }
        }
        return out
    }

    fun view(file: File): Intent =
        Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*")

    /** A path as file://, or content://AUTHORITY/PATH as is, served by the other app's stand-in. */
    fun view(path: String): Intent = if (!path.startsWith("content://")) view(File(path)) else Uri.parse(path).let {
        Robolectric.setupContentProvider(FileManagerProvider::class.java, it.authority)
        Intent(Intent.ACTION_VIEW).setDataAndType(it, "video/*")
    }

    /** The host's connected audio outputs, by AudioDeviceInfo type name (HDMI, BUILTIN_SPEAKER...). */
    fun outputs(vararg names: String) = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(Context.AUDIO_SERVICE) as AudioManager).setOutputDevices(names.map {
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo::class.java.getField("TYPE_$it").getInt(null)).build()
        })

    /** A private field of an object, looked up along its classes. */
    fun field(o: Any, name: String): Any? {
        var c: Class<*> = o.javaClass
        while (c.declaredFields.none { it.name == name }) c = c.superclass
        return c.getDeclaredField(name).apply { isAccessible = true }.get(o)
    }

    /** A command of the system's media controls (onPlay, onSeekTo...) to the player's session, sent as the system sends it. */
    fun session(player: PlayerActivity, command: String, vararg arg: Any) {
        val binder = field(field(player, "session")!!, "mCbStub")!!
        binder.javaClass.methods.first { it.name == command }.invoke(binder, "host", 0, 0, *arg)
    }

    /** PlayerActivity started on an intent, half a second into playing. */
    fun play(intent: Intent) = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { advance(500) }

    /** A remote key pressed and released on the activity, or held with a repeat every REPEAT_MS as in Start. */
    fun key(a: Activity, code: Int, holdMs: Long = 0, release: Boolean = true) {
        val down = SystemClock.uptimeMillis()
        for (r in 0..(holdMs / Start.REPEAT_MS).toInt()) {
            if (r > 0) advance(Start.REPEAT_MS)
            a.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, r))
        }
        if (release) a.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        advance(100)
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Moves the app's clock on in small steps, letting the player's thread keep up. */
    fun advance(ms: Long, step: Long = 50) {
        var left = ms
        while (left > 0) {
            val d = minOf(step, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            idleAll()
            left -= d
        }
        idleAll()
    }

    private fun idleAll() {
        repeat(2) {
            ShadowLooper.getAllLoopers().forEach { looper ->
                if (looper != Looper.getMainLooper() && looper.thread.isAlive) shadowOf(looper).idle()
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
