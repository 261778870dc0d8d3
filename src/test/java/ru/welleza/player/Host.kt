package ru.welleza.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Shadows.shadowOf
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
