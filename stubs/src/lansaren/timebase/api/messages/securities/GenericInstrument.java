// Stand-in for the maker's instrument message type: only the symbol, filled from the server's JSON.
package lansaren.timebase.api.messages.securities;

public class GenericInstrument {
    private String symbol;

    public CharSequence getSymbol() {
        return symbol;
    }
}
