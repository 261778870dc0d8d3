package ru.welleza.player

import android.app.Activity

/** The launcher screen. */
class BrowseActivity : Activity()
