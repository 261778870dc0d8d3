package ru.welleza.player

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import java.io.File
import ru.welleza.player.theme.DragonTheme

/**
 * The launcher screen: the root lists the recently played entries and the
 * storage volumes; a folder lists its folders, then its videos. A video opens
 * in PlayerActivity; BACK goes up a folder, from a volume's top to the root.
 */
class BrowseActivity : Activity() {

    private lateinit var list: ListView
    private lateinit var path: TextView
    /** The folder shown and the top of its volume; null at the root. */
    private var dir: File? = null
    private var top: File? = null
    /** What choosing each row of the list does. */
    private var actions: List<() -> Unit> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        DragonTheme.apply(this, intent?.getStringExtra(DragonTheme.EXTRA_THEME))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        list = findViewById(R.id.list)
        path = findViewById(R.id.path)
        list.setOnItemClickListener { _, _, position, _ -> actions[position]() }
        findViewById<View>(R.id.theme_button).setOnClickListener { pickTheme() }
        if (!granted()) {
            Permissions.requestPermissions(this, arrayOf(PERMISSION), REQUEST_PERMISSION)
        }
    }

    // Coming back from the player refreshes the list, so new positions show.
    override fun onResume() {
        super.onResume()
        show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        show()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val folder = dir
        if (keyCode != KeyEvent.KEYCODE_BACK || folder == null) return super.onKeyDown(keyCode, event)
        dir = if (folder == top) null else folder.parentFile
        show()
        return true
    }

    // The runtime permission exists from API 23; earlier it is granted at install.
    private fun granted() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        Permissions.checkPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED

    private fun show() {
        val labels = ArrayList<String>()
        val todo = ArrayList<() -> Unit>()
        fun row(label: String, action: () -> Unit = {}) { labels += label; todo += action }
        val folder = dir
        if (!granted()) {
            path.setText(R.string.perm_needed)
        } else if (folder == null) {
            path.setText(R.string.app_name)
            val recent = ResumeStore(this).recent(RECENT)
            if (recent.isNotEmpty()) row(getString(R.string.recent))
            for (e in recent) {
                val mark = when {
                    e.finished -> "  ·  просмотрено"
                    e.resumable -> "  ·  ${e.percent} %"
                    else -> ""
                }
                row(e.title + mark) { PlayerActivity.open(this, Uri.parse(e.uri), e.title) }
            }
            row(getString(R.string.volumes))
            for (v in Storage.volumes(this)) {
                if (v.readable) row(v.name) { top = v.dir; open(v.dir) }
                else row(v.name + "  ·  " + getString(R.string.not_readable))
            }
        } else {
            path.text = folder.absolutePath
            val files = Storage.list(folder)
            if (files == null) row(getString(R.string.not_readable))
            else if (files.isEmpty()) row(getString(R.string.no_videos))
            files?.forEach { f ->
                if (f.isDirectory) row(f.name + "/") { open(f) }
                else row(f.name + "  ·  " + Fmt.size(f.length())) {
                    PlayerActivity.open(this, Uri.fromFile(f), f.name)
                }
            }
        }
        actions = todo
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        // The remote starts on the list, also once it fills after the permission is granted.
        list.requestFocus()
    }

    private fun open(folder: File) {
        dir = folder
        show()
    }

    /** The four themes, the current one marked, and following the caller's theme once one was picked here. */
    private fun pickTheme() {
        val themes = DragonTheme.values()
        val current = DragonTheme.current(this)
        val items = themes.map { (if (it == current) "●" else "○") + "  " + it.title }.toMutableList()
        if (DragonTheme.fromCaller(this) != null && DragonTheme.pickedHere(this)) {
            items += getString(R.string.theme_follow_shell)
        }
        AlertDialog.Builder(this, R.style.Theme_DragonPlayer_Dialog)
            .setTitle(R.string.theme_pick)
            .setItems(items.toTypedArray()) { _, which ->
                if (which < themes.size) DragonTheme.pick(this, themes[which]) else DragonTheme.followCaller(this)
                recreate()
            }
            .show()
    }

    companion object {
        const val PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE
        const val REQUEST_PERMISSION = 1
        /** How many recently played entries the root lists. */
        const val RECENT = 10
    }
}
