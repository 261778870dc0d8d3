package ru.welleza.player

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.Locale

/**
 * Доступ ко всем видеофайлам устройства с поддержкой папок:
 * список это папки (сначала `Movies`, `Video`, `Download`) и
 * видеофайлы. Системное мусорное (`Android`, рингтоны, `LOST.DIR`
 * и т.п.) отсеивается. Внешние носители перечисляются через
 * `/storage`, для каждого тома проверяется, читается ли его корень.
 */
object Storage {

    data class Volume(val name: String, val dir: File, val readable: Boolean)

    /**
     * Entries must stay lowercase because they are matched against the lowercased extension.
     */
    val videoExt = setOf(
        "mp4", "mkv", "avi", "mov", "m4v", "ts", "m2ts", "webm",
        "3gp", "mpg", "mpeg", "wmv", "flv"
    )
    val subtitleExt = setOf("srt", "vtt", "ass", "ssa")

    // Папки, которые прилипают к верху листинга, в этом порядке.
    private val pinnedFolders = listOf(
        "Movies", "Video", "Videos", "Download", "DCIM",
        "Films", "Кино", "Фильмы", "Видео"
    )

    // Системное/служебное мусорное содержимое, которое не показываем.
    private val hiddenFolders = setOf(
        "android", "alarms", "notifications", "ringtones", "podcasts",
        "audiobooks", "recordings", "lost.dir", "system volume information",
        "\$recycle.bin", "dragon-backup"
    )

    /**
     * Все доступные тома: внутренний плюс внешние, в том числе
     * USB-носители, чьи папки перечислены в `/storage`. Каждый путь
     * попадает в список один раз.
     */
    fun volumes(context: Context): List<Volume> {
        val list = LinkedHashMap<String, Volume>()
        volumesAdd(list, context.getString(R.string.internal), Environment.getExternalStorageDirectory())

        // /storage перечисляет смонтированные носители. `emulated` и
        // `self` это внутренняя память, их пропускаем.
        File("/storage").listFiles()?.forEach {
            if (it.name != "emulated" && it.name != "self") {
                volumesAdd(list, "USB · ${it.name}", it)
            }
        }

        // Корни дополнительных носителей: четыре уровня вверх от
        // каталогов приложения на них.
        context.getExternalFilesDirs(null).drop(1).filterNotNull().forEach { f ->
            var root: File? = f
            // Climbs from .../Android/data/<package>/files to the volume root. The first entry is
            // skipped above because it is the primary storage, which is already added.
            for (i in 0 until 4) root = root?.parentFile
            if (root != null && root.absolutePath.startsWith("/storage/")) {
                volumesAdd(list, "USB · ${root.name}", root)
            }
        }

        return list.values.toList()
    }

    private fun volumesAdd(out: LinkedHashMap<String, Volume>, name: String, dir: File) {
        val path = dir.absolutePath
        // The first label added for a path wins, so internal storage keeps its name.
        if (out.containsKey(path)) return
        // A null or throwing listFiles marks the volume unreadable, but it is still listed.
        val readable = try { dir.listFiles() != null } catch (_: Exception) { false }
        out[path] = Volume(name, dir, readable)
    }

    fun isVideo(f: File) = f.isFile && f.extension.lowercase() in videoExt

    // ────────────────── Листинг ──────────────────

    /**
     * Директории перед файлами. Из файлов только видео (без
     * не-медийного мусора). Закреплённые папки идут первыми, остальное
     * отсортировано по имени без учёта регистра.
     */
    fun list(dir: File): List<File>? {
        // Null means the directory could not be read, which is distinct from an empty list.
        val raw = try { dir.listFiles() } catch (_: Exception) { null } ?: return null
        val folders = raw.filter {
            it.isDirectory &&
                !it.name.startsWith(".") &&
                it.name.lowercase() !in hiddenFolders
        }.sortedSemantic(folders = pinnedFolders)
        val videos = raw.filter { isVideo(it) }.sortedSemantic()
        return folders + videos
    }

    /**
     * Соседние видео в папке текущего для автоперехода к следующей
     * серии. Отсортировано натурально, чтобы `ep2` было раньше `ep10`.
     * Если соседей получить не удалось, возвращает singleton.
     */
    fun siblings(video: File): List<File> {
        val dir = video.parentFile ?: return listOf(video)
        val videos = try { dir.listFiles() } catch (_: Exception) { null }
            ?.filter { isVideo(it) || it == video }?.sortedWith(compareBy(naturalOrder) { it.name }) ?: return listOf(video)
        return videos.ifEmpty { listOf(video) }
    }

    /**
     * Sidecar subtitle рядом с видео, например `Movie.srt`, `Movie.vtt`.
     */
    fun sidecarSubtitle(video: File): File? {
        val base = video.nameWithoutExtension
        val folder = video.parentFile ?: return null
        // Set order decides the winner, so .srt is preferred over .vtt.
        return subtitleExt.asSequence()
            .map { File(folder, "$base.$it") }
            .firstOrNull { it.isFile }
    }

    /**
     * Сортировка: сначала закреплённые папки в порядке `folders`, затем
     * остальные папки, затем файлы, каждая группа по имени без учёта
     * регистра.
     */
    private fun List<File>.sortedSemantic(folders: List<String> = emptyList()): List<File> {
        val pinned = folders.map { it.lowercase() }
        // Pinned folders take their rank from the list order, and matching ignores case.
        return filter { it.isDirectory }.filter { it.name.lowercase() in pinned }
            .sortedBy { pinned.indexOf(it.name.lowercase()) } +
        filter { it.isDirectory }.filter { it.name.lowercase() !in pinned }
            .sortedBy { it.name.lowercase() } +
        filter { it.isFile }.sortedBy { it.name.lowercase() }
    }

    // Реализация natural sort.
    private val naturalOrder: Comparator<String> = Comparator { a, b ->
        val aa = Regex("\\d+|\\D+").findAll(a.lowercase()).map { it.value }.toList()
        val bb = Regex("\\d+|\\D+").findAll(b.lowercase()).map { it.value }.toList()
        for (i in 0 until minOf(aa.size, bb.size)) {
            val x = aa[i]; val y = bb[i]
            val cmp = if (x[0].isDigit() && y[0].isDigit())
                // Digit runs compare by length without leading zeros, then as text without and with
                // them, so "2" sorts before "10", "1" before "02" and "007" before "7". Numbers are
                // never parsed, so long runs cannot overflow.
                x.trimStart('0').length.compareTo(y.trimStart('0').length)
                    .let { if (it != 0) it else x.trimStart('0').compareTo(y.trimStart('0')) }
                    .let { if (it != 0) it else x.compareTo(y) }
            else
                x.compareTo(y)
            if (cmp != 0) return@Comparator cmp
        }
        // When every shared chunk is equal, the name with fewer chunks comes first, so "ep" sorts
        // before "ep1".
        aa.size.compareTo(bb.size)
    }
}
