/*
 * Unchecked; SMServerClient throws it for a 404 answer whose body is symbol.
 */
package lansaren.securitymaster.utils.smserv.exceptions;

public class UnknownSymbolException extends RuntimeException {
    public UnknownSymbolException(String symbol) {
        super("unknown symbol: " + symbol);
    }
}
