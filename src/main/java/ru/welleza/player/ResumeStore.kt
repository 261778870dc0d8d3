package ru.welleza.player

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import org.json.JSONObject

/**
 * Запоминание позиции просмотра. Ключ — идентичность файла (имя + размер),
 * а если её не узнать — сам URI.
 *
 * Значение (JSON с обратной совместимостью): pos/dur/updatedAt + done
 * (просмотр завершён) и треки, которыми пользователь пользовался в этом
 * видео, — восстанавливаются при следующем открытии.
 */
class ResumeStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("resume", Context.MODE_PRIVATE)

    /** Запись истории для экрана «К просмотру / последние». */
    data class Entry(
        val key: String,
        val uri: String,
        val title: String,
        val positionMs: Long,
        val durationMs: Long,
        val updatedAt: Long,
        /** id выбранной звуковой дорожки или null. */
        val audio: String?,
        /** Просмотр завершён (дошёл почти до конца): не предлагается к
         *  «продолжить», но остаётся в «последние». */
        val done: Boolean,
        /** id выбранной текстовой дорожки (субтитры/CC) или null. */
        val text: String?,
    ) {
        /** Можно предложить продолжить: не завершён и просмотрено ≥ 10 с. */
        val resumable: Boolean get() = !done && positionMs >= START_MARGIN_MS
        /** Просмотрено почти до конца — пометка «просмотрено». */
        val finished: Boolean get() = done
        /** Процент просмотра, если известна длина (для полосы прогресса на
         *  плитке). */
        val percent: Int get() = if (durationMs > 0) (positionMs * 100 / durationMs).toInt() else 0
    }

    /** Ключ воспроизведения: имя+размер (для file:// — из файла, для content:// — через ContentResolver), иначе сам URI. */
    fun keyFor(uri: Uri): String {
        return when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> {
                val f = File(uri.path ?: return uri.toString())
                // Uses the same "f:name|size" form as the other branches, so one file reached
                // through different URIs shares an entry. Different files with the same name and
                // size also share one.
                if (f.isFile) "f:${f.name}|${f.length()}" else uri.toString()
            }
            ContentResolver.SCHEME_CONTENT -> {
                try {
                    context.contentResolver.query(
                        uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                        null, null, null
                    )?.use { c ->
                        if (c.moveToFirst()) {
                            val name = c.getString(0)
                            val size = c.getLong(1)
                            // An empty name or a non-positive size falls through to the raw URI.
                            // The return leaves keyFor from inside use, so the cursor is still
                            // closed.
                            if (!name.isNullOrEmpty() && size > 0) return "f:$name|$size"
                        }
                    }
                } catch (_: Exception) { /* упадём на сырой URI */ }
                uri.toString()
            }
            else -> uri.toString()
        }
    }

    /** Ключ для локального файла. */
    fun keyFor(file: File): String = "f:${file.name}|${file.length()}"

    /** Запись истории для ключа либо null. */
    operator fun get(key: String): Entry? = prefs.getString(key, null)?.let { parse(key, it) }

    /** Сохранённая позиция в мс (0 — если нет записи). */
    fun position(key: String): Long = get(key)?.positionMs ?: 0L

    /**
     * Сохранить позицию + имя и момент обновления (для списка «последние»).
     * Если просмотр почти дошёл до конца — помечаем [Entry.done], чтобы он
     * не предлагался к «продолжить», а в плеере открылся с начала.
     */
    fun save(
        key: String,
        uri: Uri,
        title: String,
        positionMs: Long,
        durationMs: Long,
    ) {
        // save() takes no track ids, so the earlier choice is carried over. Without this, every
        // periodic position save would erase the selected tracks.
        val priorAudio = get(key)?.audio
        val priorText = get(key)?.text
        // Counts as done once the position is within END_MARGIN_MS of the end. For example, with
        // dur 60000 the entry is done from pos 55000, and pos is then stored as 0 so the next open
        // starts from the beginning. An unknown duration (0) never counts as done.
        val done = durationMs > 0L && positionMs >= durationMs - END_MARGIN_MS
        put(Entry(key, uri.toString(), title, if (done) 0L else positionMs,
            durationMs, System.currentTimeMillis(),
            priorAudio, done, priorText))
    }

    /**
     * Сохранить выбор дорожек для ключа, сохраняя прочие поля записи
     * (позицию/длительность/время). Если записи ещё нет — ничего не делает.
     */
    fun saveTracks(key: String, audio: String?, text: String?) {
        // A track choice made before the first position save is dropped.
        val cur = get(key) ?: return   // сохраняем только для уже существующих записей
        put(cur.copy(audio = audio, text = text))
    }

    /** Забыть позицию. */
    fun clear(key: String) = prefs.edit().remove(key).apply()

    /**
     * Последние воспроизведённые (для списка «продолжить»/«последние»),
     * отсортированные по убыванию времени. Берёт только записи с updatedAt>0.
     */
    fun recent(limit: Int): List<Entry> {
        val out = mutableListOf<Entry>()
        for ((k, v) in prefs.all) {
            // Non-string values and unparsable JSON are skipped instead of failing the whole list.
            val s = v as? String ?: continue
            val e = parse(k, s) ?: continue
            // Records with a missing or zero "at" never appear in the list.
            if (e.updatedAt > 0) out += e
        }
        // A negative limit makes take throw an IllegalArgumentException.
        return out.sortedByDescending { it.updatedAt }.take(limit)
    }

    private fun put(e: Entry) {
        val o = JSONObject().put("uri", e.uri).put("title", e.title)
            .put("pos", e.positionMs).put("dur", e.durationMs)
            .put("at", e.updatedAt).put("done", e.done)
        e.audio?.let { o.put("audio", it) }
        e.text?.let { o.put("text", it) }
        prefs.edit().putString(e.key, o.toString()).apply()
    }

    private fun parse(key: String, raw: String): Entry? = try {
        val o = JSONObject(raw)
        // "done" с фолбеком: старые записи без поля считаем завершёнными,
        // если позиция нулевая при известной длительности.
        val legacyDone = o.optLong("pos", 0L) <= 0L && o.optLong("dur", 0L) > 0
        Entry(key,
            o.optString("uri", key),
            o.optString("title", key.substringAfterLast('/')),
            o.optLong("pos", 0L), o.optLong("dur", 0L), o.optLong("at", 0L),
            o.optString("audio", null), o.optBoolean("done", legacyDone),
            o.optString("text", null))
    } catch (_: Exception) { null }

    companion object {
        /** Минимум просмотра, после которого предлагается продолжить. */
        const val START_MARGIN_MS = 10_000L
        /** Отступ от конца, при котором просмотр считается завершённым. */
        const val END_MARGIN_MS = 5_000L
    }
}
