/*
 * Sends outcome events of four kinds (plain, valued, unique or session-end), each tagged with an
 * OutcomeSource and returning an untyped result.
 */
package notify.outcome;

import sources.OutcomeSource;

public interface OutcomeEventSender {
    Object sendOutcomeEvent(String marker, OutcomeSource outcomeSource);

    Object sendOutcomeEventWithValue(String marker, float value, OutcomeSource outcomeSource);

    Object sendSessionEndOutcomeEvent(long sessionTime, OutcomeSource source);

    Object sendUniqueOutcomeEvent(String outcomeId, OutcomeSource outcomeSource);
}
