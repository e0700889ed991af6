package app.update

import androidx.activity.OnBackPressedCallback

/** Swallows Back on the forced update screen. */
class BackPressCallback(enabled: Boolean) : OnBackPressedCallback(enabled) {
    override fun handleOnBackPressed() {}
}
