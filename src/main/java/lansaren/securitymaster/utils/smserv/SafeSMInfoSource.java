/*
 * Every method forwards to the wrapped source under this object's lock, so one call runs at a
 * time: a thread arriving while another waits on the server blocks until that call returns.
 */
package lansaren.securitymaster.utils.smserv;

import lansaren.securitymaster.utils.Filter;

import java.io.IOException;
import java.util.Collection;

/**
 * A thread-safe view of another source: listeners call the provider from the client's I/O threads,
 * so each call is made one at a time.
 */
public class SafeSMInfoSource implements SMInfoSource {
    /**
     * Not checked at construction; a null source fails on the first call with
     * NullPointerException.
     */
    private final SMInfoSource delegate;

    public SafeSMInfoSource(SMInfoSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized String getCurrencyInfo() {
        return delegate.getCurrencyInfo();
    }

    @Override
    public synchronized String getCurrencyInfo(Filter filter) {
        return delegate.getCurrencyInfo(filter);
    }

    @Override
    public synchronized String getVendors() {
        return delegate.getVendors();
    }

    @Override
    public synchronized String getSymbols() {
        return delegate.getSymbols();
    }

    @Override
    public synchronized String getSymbol(String symbol) {
        return delegate.getSymbol(symbol);
    }

    @Override
    public synchronized String getSymbol(String vendorId, String symbol) {
        return delegate.getSymbol(vendorId, symbol);
    }

    @Override
    public synchronized String getSymbols(String vendorId) {
        return delegate.getSymbols(vendorId);
    }

    @Override
    public synchronized String getSymbols(Filter filter) {
        return delegate.getSymbols(filter);
    }

    @Override
    public synchronized String getSymbols(String[] symbols) {
        return delegate.getSymbols(symbols);
    }

    @Override
    public synchronized String getSymbols(String vendorId, String[] symbols) {
        return delegate.getSymbols(vendorId, symbols);
    }

    @Override
    public synchronized String getSymbols(String vendorId, Collection<CharSequence> symbols) {
        return delegate.getSymbols(vendorId, symbols);
    }

    @Override
    public synchronized void close() throws IOException {
        // Closing under the same lock means the wrapped source is never closed in the middle of
        // one of its calls.
        delegate.close();
    }
}
