/*
 * Each query method maps to one REST path and hands get the vendor or symbol it used, so that a
 * 404 can be reported as an UnknownVendorException or UnknownSymbolException for that value. get
 * turns the asynchronous client into a blocking call and returns the body text unparsed.
 */
package lansaren.securitymaster.utils.smserv;

import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownSymbolException;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownVendorException;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Asks the Security Master server over HTTP; the address is read from the configuration on every
 * request.
 */
public class SMServerClient implements SMInfoSource {
    private final ApiConfiguration config;
    private final AsyncHttpClient client;

    public SMServerClient(ApiConfiguration config) {
        this.config = config;
        this.client = Dsl.asyncHttpClient(getBuilder());
    }

    public SMServerClient(ApiConfiguration config, ThreadFactory threadFactory) {
        this.config = config;
        // Client threads come from the given factory; the tests count them to see it used.
        this.client = Dsl.asyncHttpClient(getBuilder().setThreadFactory(threadFactory));
    }

    public static DefaultAsyncHttpClientConfig.Builder getBuilder() {
        // Dsl.config() makes a new builder on each call, so one constructor's ThreadFactory is not
        // shared with another client.
        return Dsl.config();
    }

    /**
     * Returns the body of a 200 answer. A 404 whose body is "vendor" or "symbol" names the one
     * the server doesn't know.
     */
    private String get(String path, String vendorId, String symbol) {
        String url = config.smServer.protocol + "://" + config.smServer.url + path;
        Response response;
        try {
            // Blocks the caller until the answer arrives; a refused connection comes as an
            // ExecutionException and leaves as IllegalStateException.
            response = client.prepareGet(url).execute().get();
        } catch (InterruptedException | ExecutionException exc) {
            throw new IllegalStateException("request failed: " + url, exc);
        }
        // The body is read before the status is checked because a 404's body says what was
        // unknown.
        String body = response.getResponseBody(StandardCharsets.UTF_8);
        if (response.getStatusCode() == 200) {
            return body;
        }
        // For example GET /vendors/NASDAQ/securities/VOD on the test stub answers 404 with body
        // vendor, giving UnknownVendorException for NASDAQ.
        if (response.getStatusCode() == 404 && "vendor".equals(body)) {
            throw new UnknownVendorException(vendorId);
        }
        if (response.getStatusCode() == 404 && "symbol".equals(body)) {
            throw new UnknownSymbolException(symbol);
        }
        // Any other status, including a 404 with another body, is an IllegalStateException.
        throw new IllegalStateException("server answered " + response.getStatusCode() + " to " + url);
    }

    private static String select(Iterable<? extends CharSequence> symbols) {
        // Joins and encodes the symbols: IBM and ES give ?symbols=IBM%2CES; an empty collection
        // gives ?symbols= with nothing after it.
        return "?symbols=" + URLEncoder.encode(String.join(",", symbols), StandardCharsets.UTF_8);
    }

    @Override
    public String getCurrencyInfo() {
        return get("/currencies", null, null);
    }

    @Override
    public String getCurrencyInfo(Filter filter) {
        // The filter's toString supplies the query, e.g. /currencies?symbol=EUR; a filter without
        // conditions leaves a bare question mark.
        return get("/currencies?" + filter, null, null);
    }

    @Override
    public String getVendors() {
        return get("/vendors", null, null);
    }

    @Override
    public String getSymbols() {
        return get("/securities", null, null);
    }

    @Override
    public String getSymbol(String symbol) {
        // The symbol here and the vendor id below go into the path as given, without the encoding
        // select applies.
        return get("/securities/" + symbol, null, symbol);
    }

    @Override
    public String getSymbol(String vendorId, String symbol) {
        return get("/vendors/" + vendorId + "/securities/" + symbol, vendorId, symbol);
    }

    @Override
    public String getSymbols(String vendorId) {
        return get("/vendors/" + vendorId + "/securities", vendorId, null);
    }

    @Override
    public String getSymbols(Filter filter) {
        return get("/securities?" + filter, null, null);
    }

    @Override
    public String getSymbols(String[] symbols) {
        return get("/securities" + select(Arrays.asList(symbols)), null, null);
    }

    @Override
    public String getSymbols(String vendorId, String[] symbols) {
        // Shares the collection overload, so both build the same URL.
        return getSymbols(vendorId, Arrays.<CharSequence>asList(symbols));
    }

    @Override
    public String getSymbols(String vendorId, Collection<CharSequence> symbols) {
        return get("/vendors/" + vendorId + "/securities" + select(symbols), vendorId, null);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
