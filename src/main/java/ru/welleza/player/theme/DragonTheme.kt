package ru.welleza.player.theme

import android.app.Activity
import android.content.Context
import android.view.ContextThemeWrapper

import ru.welleza.player.R

/** Палитра приложения. */
enum class DragonTheme(val key: String, val styleRes: Int, val title: String) {
    /**
     * The key is stored in preferences and matched by byKey, so changing an existing key makes a
     * saved choice fall back to DRAGON.
     */
    DRAGON ("dragon", R.style.Theme_Dragon,  "Дракон"),
    STRICT ("strict", R.style.Theme_Strict,  "Строгая"),
    KIDS   ("kids",   R.style.Theme_Kids,    "Детская"),
    SOFT   ("soft",   R.style.Theme_Soft,    "Мягкая");

    companion object {
        const val PREFS = "dragon_prefs"
        const val KEY_THEME = "theme"
        /** Ключ экстры с темой от вызывающего приложения. */
        const val EXTRA_THEME = "theme"
        /** Последняя тема, присланная вызывающим приложением. */
        const val KEY_CALLER = "theme_from_caller"
        /** Плеер выбрал тему сам. Пока флаг поднят, тема вызывающего не применяется. */
        const val KEY_PICKED = "theme_picked"

        /**
         * Returns null for a null or unknown key; callers choose the fallback.
         */
        fun byKey(key: String?): DragonTheme? =
            values().firstOrNull { it.key == key }

        fun current(context: Context): DragonTheme {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An unknown stored key also falls back to DRAGON.
            return byKey(prefs.getString(KEY_THEME, DRAGON.key)) ?: DRAGON
        }

        /** Сохраняет тему; применится при следующем вызове [apply]. */
        fun save(context: Context, theme: DragonTheme) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_THEME, theme.key).apply()
        }

        /** Выбор из меню плеера: тема сохранена и закреплена, тема вызывающего
         *  её больше не перекрывает. */
        fun pick(context: Context, theme: DragonTheme) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_THEME, theme.key)
                .putBoolean(KEY_PICKED, true)
                .apply()
        }

        /**
         * Запоминает тему, которую прислал вызывающий. Если пользователь
         * не выбирал тему в меню плеера, она становится текущей.
         */
        fun acceptFromCaller(context: Context, extraKey: String?) {
            // An absent or unknown extra changes nothing, not even the remembered caller theme.
            val caller = byKey(extraKey) ?: return
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit().putString(KEY_CALLER, caller.key).apply()
            // SharedPreferences.apply updates memory at once, so this read already sees the flag
            // set by pick.
            if (!prefs.getBoolean(KEY_PICKED, false)) {
                save(context, caller)
            }
        }

        /** Тема, присланная вызывающим последней; null — если её не присылали. */
        fun fromCaller(context: Context): DragonTheme? =
            byKey(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CALLER, null))

        /** Выбор из меню плеера сделан. */
        fun pickedHere(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PICKED, false)

        /** Снимает флаг выбора и делает текущей тему вызывающего, если она известна. */
        fun followCaller(context: Context) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // One editor, so clearing the flag and switching the theme land together.
            val editor = prefs.edit().remove(KEY_PICKED)
            val caller = byKey(prefs.getString(KEY_CALLER, null))
            if (caller != null) {
                editor.putString(KEY_THEME, caller.key)
            }
            editor.apply()
        }

        /** Пять опорных цветов темы. */
        fun colors(context: Context, theme: DragonTheme): IntArray {
            val attrs = intArrayOf(
                R.attr.dragonBgColor, R.attr.dragonAccent, R.attr.dragonAccentWarm,
                R.attr.dragonText, R.attr.dragonTextDim)
            val array = ContextThemeWrapper(context, theme.styleRes).obtainStyledAttributes(attrs)
            // Order follows attrs; an attribute the style lacks yields 0.
            val out = IntArray(attrs.size) { array.getColor(it, 0) }
            // TypedArray must be recycled after use.
            array.recycle()
            return out
        }

        /** Применяет тему из экстры вызывающего. Вызывать до setContentView. */
        fun apply(activity: Activity, extraKey: String? = null) {
            acceptFromCaller(activity, extraKey)
            // Later reads of activity.intent no longer see the caller's theme.
            activity.intent?.removeExtra(EXTRA_THEME)
            // setTheme takes effect only before views are inflated.
            activity.setTheme(current(activity).styleRes)
        }
    }
}
