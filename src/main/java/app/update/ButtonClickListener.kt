package app.update

import android.view.View
import com.ixvavel.pin.up.templates.screens.UpdateActivity

/**
 * The update screen's other buttons: 0 the dismiss icon, 1 the dismiss area, 2 Skip, 3 Close. Each
 * hands the screen back to the pre-loader, which stores the skip; a forced update can't be
 * dismissed, so there the dismiss buttons close the app.
 */
class ButtonClickListener(private val activity: UpdateActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind <= 1 && activity.forceUpdate) {
            activity.finishAffinity()
            return
        }
        activity.setResult(android.app.Activity.RESULT_CANCELED)
        activity.finish()
    }
}
