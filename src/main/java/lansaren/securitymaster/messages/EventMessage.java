package lansaren.securitymaster.messages;

import java.util.List;

/**
 * A change on the server: the vendor (symbol), what happened and the symbols it happened to.
 */
public class EventMessage {
    private String symbol;
    private EventType eventType;
    private List<String> securities;

    public CharSequence getSymbol() {
        return symbol;
    }

    public EventType getEventType() {
        return eventType;
    }

    public List<String> getSecurities() {
        return securities;
    }

    public enum EventType {
        ADDED, DELETED, UPDATED
    }
}
