package app.notification

import androidx.lifecycle.t0_2
import app.payload.NotificationData
import app.processing.ProcessContext

abstract class NotificationDefaults {

    companion object {
        // Applies the default attempt (0) when bit 2 of the mask is set; a non-null marker means a super call.
        @JvmStatic
        @JvmName("processNotification\$default")
        suspend fun processNotificationDefault(
            processor: NotificationProcessor,
            payload: NotificationData,
            attempt: Int,
            context: ProcessContext,
            mask: Int,
            superMarker: Any?
        ): Any? {
            if (superMarker == null) {
                return processor.processNotification(payload, if ((mask and 2) != 0) 0 else attempt, context)
            }
            t0_2.i("Super calls with default arguments not supported in this target, function: processNotification")
            return null
        }
    }
}
