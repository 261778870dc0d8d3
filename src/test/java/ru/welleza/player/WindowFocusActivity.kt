package ru.welleza.player

import android.app.Activity
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity

/**
 * The host's activity: its current focus is the focused view of its window, as on a device,
 * where Robolectric's stock shadow answers only what a test set by hand.
 */
@Implements(Activity::class)
class WindowFocusActivity : ShadowActivity() {
    @field:RealObject private lateinit var activity: Activity

    @Implementation
    override fun getCurrentFocus(): View? = activity.window?.decorView?.findFocus()
}
