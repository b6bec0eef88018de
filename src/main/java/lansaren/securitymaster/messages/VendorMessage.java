/*
 * Gson fills symbol from one vendor entry of the server's JSON.
 */
package lansaren.securitymaster.messages;

public class VendorMessage {
    private String symbol;

    public CharSequence getSymbol() {
        return symbol;
    }
}
