/*
 * Processes work within a ProcessContext, either on its own or for one notification at an int
 * priority; either call may return null.
 */
package app.notification;

import app.payload.NotificationData;
import app.processing.ProcessContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NotificationProcessor {
    @Nullable
    Object process(@NotNull ProcessContext context);

    @Nullable
    Object processNotification(@NotNull NotificationData notification, int priority, @NotNull ProcessContext context);
}
