/*
 * Read-only view of a recorded outcome: its name, related notification ids, session, session time,
 * timestamp and weight.
 */
package notify.outcome;

import sessions.SessionInfo;

import org.json.JSONArray;

public interface OutcomeEvent {
    String getName();

    JSONArray getNotificationIds();

    SessionInfo getSession();

    long getSessionTime();

    long getTimestamp();

    float getWeight();
}
