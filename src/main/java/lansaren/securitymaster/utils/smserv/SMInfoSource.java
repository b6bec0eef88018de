/*
 * SMServerClient fetches these answers over HTTP, CachingStorage and SafeSMInfoSource wrap another
 * source of them, and extending Closeable lets each wrapper's close reach the source it wraps.
 */
package lansaren.securitymaster.utils.smserv;

import lansaren.securitymaster.utils.Filter;

import java.io.Closeable;
import java.util.Collection;

/**
 * The Security Master server's answers, as raw JSON text.
 */
public interface SMInfoSource extends Closeable {

    String getCurrencyInfo();

    String getCurrencyInfo(Filter filter);

    String getVendors();

    String getSymbols();

    String getSymbol(String symbol);

    String getSymbol(String vendorId, String symbol);

    String getSymbols(String vendorId);

    String getSymbols(Filter filter);

    String getSymbols(String[] symbols);

    String getSymbols(String vendorId, String[] symbols);

    String getSymbols(String vendorId, Collection<CharSequence> symbols);
}
