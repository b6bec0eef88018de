/*
 * Gson fills the private symbol field from the server's JSON by reflection.
 */
package lansaren.securitymaster.messages;

public class CurrencyMessage {
    private String symbol;

    public CharSequence getSymbol() {
        return symbol;
    }
}
