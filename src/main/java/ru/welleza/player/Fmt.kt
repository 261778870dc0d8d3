/*
 * Builds display strings: the app name with its version, playback times, and byte sizes in binary
 * units.
 */
package ru.welleza.player

import android.content.Context
import android.os.Build

object Fmt {

    fun appVersion(context: Context): String {
        var name = context.getString(R.string.app_name)
        // If the package lookup throws, the plain app name is returned without a version.
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28; older devices use the deprecated int
            // versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            name = "$name ${pi.versionName} ($code)"
        } catch (_: Exception) {
        }
        return name
    }

    /** 1:23:45 / 12:34 */
    fun time(ms: Long): String {
        // Negative input shows "0:00".
        if (ms < 0) return "0:00"
        // Example: 3,725,000 ms gives s=3725, h=1, m=2, sec=5, so the result is "1:02:05"; under
        // an hour the hours field is left out.
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    /** 4.2 ГБ / 850 МБ */
    fun size(bytes: Long): String {
        // Thresholds are powers of 1024, and format uses the default locale, so the decimal
        // separator can be a comma. Example: 1536 bytes is 1.5 КБ and rounds to "2 КБ".
        return when {
            bytes >= 1024L * 1024 * 1024 -> "%.1f ГБ".format(bytes / (1024.0 * 1024 * 1024))
            bytes >= 1024L * 1024 -> "%.0f МБ".format(bytes / (1024.0 * 1024))
            bytes >= 1024 -> "%.0f КБ".format(bytes / 1024.0)
            else -> "$bytes Б"
        }
    }
}
