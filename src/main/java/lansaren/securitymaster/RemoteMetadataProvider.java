/*
 * Answers instrument, vendor and currency queries by calling an SMInfoSource and turning its
 * replies into message objects with one shared JsonMessagesParser. Change notifications arrive
 * through an events connection that is opened lazily. Every public constructor funnels into one
 * private constructor. That constructor picks the configuration, builds a server client when none
 * is supplied, then wraps the client with the caller's function or with SafeSMInfoSource. Several
 * lookups turn unknown-vendor or unknown-symbol exceptions into null or an empty collection. All
 * subscriptions share a single events client, which close shuts down before the query client.
 */
package lansaren.securitymaster;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.json.JsonMessagesParser;
import lansaren.securitymaster.utils.smserv.EventsClient;
import lansaren.securitymaster.utils.smserv.SMInfoSource;
import lansaren.securitymaster.utils.smserv.SMServerClient;
import lansaren.securitymaster.utils.smserv.SafeSMInfoSource;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownSymbolException;
import lansaren.securitymaster.utils.smserv.exceptions.UnknownVendorException;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

/**
 * This class is responsible for getting all required information
 * from remote Security Master Server
 * and also provides convenience methods for manipulating
 * instrument and related metadata
 */
public class RemoteMetadataProvider implements InstrumentMetadataProvider {

    /**
     * Never null after construction, because it falls back to ApiConfiguration.getConfig when no
     * configuration is passed.
     */
    private final ApiConfiguration config;

    /**
     * Always the wrapped source, either the wrapper's result or a SafeSMInfoSource, and every
     * query goes through it.
     */
    private final SMInfoSource client;

    private final JsonMessagesParser parser = new JsonMessagesParser();

    private static final Log LOGGER = LogFactory.getLog(RemoteMetadataProvider.class);


    /**
     * Created on the first subscription by connectToEvents and reused after that. It stays null if
     * no subscription ran or the last connect failed.
     */
    private EventsClient eventsClient = null;

    /**
     * May be null; when set, it is handed to both the server client and the events client.
     */
    private final ThreadFactory threadFactory;

    /**
     * client and clientWrapper are independent: a supplied client skips building an SMServerClient
     * but is still wrapped. For example, the no-argument constructor passes four nulls, so it
     * builds SMServerClient(config) and wraps it in SafeSMInfoSource.
     */
    private RemoteMetadataProvider(ApiConfiguration configuration, ThreadFactory threadFactory, SMInfoSource client,
                                  Function<SMInfoSource, SMInfoSource> clientWrapper) {
        this.config = configuration != null ? configuration : ApiConfiguration.getConfig();
        this.threadFactory = threadFactory;
        LOGGER.trace("initializing AsyncHttpClient");
        SMInfoSource unwrappedClient = client;
        if (unwrappedClient == null) {
            if (threadFactory == null) {
                unwrappedClient = new SMServerClient(this.config);
            } else {
                unwrappedClient = new SMServerClient(this.config, threadFactory);
            }
        }

        // A wrapper's result replaces SafeSMInfoSource rather than being layered on it, so the
        // wrapper receives the raw client.
        this.client = clientWrapper != null ? clientWrapper.apply(unwrappedClient) : new SafeSMInfoSource(unwrappedClient);
    }

    public RemoteMetadataProvider() {
        this(null, null, null, null);
    }

    public RemoteMetadataProvider(Function<SMInfoSource, SMInfoSource> clientWrapper) {
        this(null, null, null, clientWrapper);
    }

    public RemoteMetadataProvider(ThreadFactory threadFactory) {
        this(null, threadFactory, null, null);
    }

    public RemoteMetadataProvider(ThreadFactory threadFactory, Function<SMInfoSource, SMInfoSource> clientWrapper) {
        this(null, threadFactory, null, clientWrapper);
    }


    public RemoteMetadataProvider(ApiConfiguration configuration) {
        this(configuration, null, null, null);
    }

    public RemoteMetadataProvider(String serverUrl, String protocol) {
        this(createConfig(serverUrl, protocol), null, null, null);
    }

    public RemoteMetadataProvider(String serverUrl, String protocol, Function<SMInfoSource, SMInfoSource> clientWrapper) {
        this(createConfig(serverUrl, protocol), null, null, clientWrapper);
    }

    public RemoteMetadataProvider(SMInfoSource client) {
        this(null, null, client, null);
    }

    public RemoteMetadataProvider(ThreadFactory threadFactory, SMInfoSource client) {
        this(null, threadFactory, client, null);
    }

    /**
     * Overwrites url and protocol on the configuration returned by getConfig and returns that same
     * object.
     */
    private static ApiConfiguration createConfig(String serverUrl, String protocol) {
        ApiConfiguration configuration = ApiConfiguration.getConfig();
        configuration.smServer.url = serverUrl;
        configuration.smServer.protocol = protocol;
        return configuration;
    }

    /**
     * Synchronized so that concurrent subscriptions open at most one events client; the provider
     * itself is passed to that client.
     */
    private synchronized EventsClient connectToEvents() {
        if (eventsClient == null) {
            if (threadFactory == null) {
                eventsClient = new EventsClient(config, this);
            } else {
                eventsClient = new EventsClient(config, this, threadFactory);
            }
            try {
                eventsClient.connect();
                return eventsClient;
            } catch (InterruptedException | ExecutionException exc) {
                // After a failed connect the client is closed and dropped, so the next subscription
                // tries a new one, and the caller gets an unchecked exception.
                LOGGER.fatal("couldn't connect to EVENTS websocket");
                try {
                    eventsClient.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage());
                }
                eventsClient = null;
                throw new RuntimeException();
            }
        }

        // Once connected, later subscriptions reuse the same client without reconnecting.
        return eventsClient;
    }

    @Override
    public Collection<CurrencyMessage> getCurrencyInfo() {
        return parser.getCurrencyInfo(client.getCurrencyInfo());
    }

    @Override
    public Collection<CurrencyMessage> getCurrencyInfo(Filter filter) {
        return parser.getCurrencyInfo(client.getCurrencyInfo(filter));
    }

    @Override
    public Collection<VendorMessage> getVendors() {
        return parser.getVendorsArray(client.getVendors());
    }

    /**
     * Fetches and parses the whole vendor list on each call, then scans it. The match ignores
     * case, so "abc" finds a vendor whose symbol is "ABC", and null comes back when nothing
     * matches.
     */
    @Override
    public VendorMessage getVendor(String vendorId) {
        for (VendorMessage vendor : parser.getVendorsArray(client.getVendors())) {
            if (vendor.getSymbol().toString().equalsIgnoreCase(vendorId)) {
                return vendor;
            }
        }
        return null;
    }

    @Override
    public Collection<GenericInstrument> getInstruments() {
        return parser.getInstruments(client.getSymbols());
    }

    /**
     * Only an unknown symbol becomes an empty list; other exceptions from the client reach the
     * caller.
     */
    @Override
    public Collection<GenericInstrument> getInstrument(String symbol) {
        try {
            return parser.getInstruments(client.getSymbol(symbol));
        } catch (UnknownSymbolException exc) {
            return Collections.emptyList();
        }
    }

    /**
     * Unlike the symbol-only lookup, a miss here yields null, whether the vendor or the symbol is
     * unknown.
     */
    @Override
    public GenericInstrument getInstrument(String vendorId, String symbol) {
        try {
            return parser.getInstrumentInstance(client.getSymbol(vendorId, symbol));
        } catch (UnknownVendorException | UnknownSymbolException exc) {
            return null;
        }
    }

    /**
     * Only an unknown vendor is mapped to an empty list.
     */
    @Override
    public Collection<GenericInstrument> getInstruments(String vendorId) {
        try {
            return parser.getInstruments(client.getSymbols(vendorId));
        } catch (UnknownVendorException exc) {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<GenericInstrument> getInstruments(Filter filter) {
        return parser.getInstruments(client.getSymbols(filter));
    }

    /**
     * Nothing is caught here, so exceptions from the client pass to the caller unchanged.
     */
    @Override
    public Collection<GenericInstrument> getInstruments(String[] symbols) {
        return parser.getInstruments(client.getSymbols(symbols));
    }

    @Override
    public Collection<GenericInstrument> getInstruments(String vendorId, String[] symbols) {
        try {
            return parser.getInstruments(client.getSymbols(vendorId, symbols));
        } catch (UnknownVendorException exc) {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<GenericInstrument> getInstruments(String vendorId, Collection<CharSequence> symbols) {
        try {
            return parser.getInstruments(client.getSymbols(vendorId, symbols));
        } catch (UnknownVendorException exc) {
            return Collections.emptyList();
        }
    }

    /**
     * Each call adds another listener to the shared events client. The listener is an inner-class
     * instance bound to that client and is given the symbol.
     */
    @Override
    public void subscribe(String symbol, MetadataChangeListener listener) {
        // This local name shadows the field: it holds the events client, not the query source.
        final EventsClient client = connectToEvents();
        client.addEventsListener(client.new InstrumentEventsListener(listener, parser, symbol));
    }

    /**
     * Registers a listener built without a symbol or vendor, on the same shared events client.
     */
    @Override
    public void subscribeAll(MetadataChangeListener listener) {
        final EventsClient client = connectToEvents();
        client.addEventsListener(client.new EventsListener(listener, parser));
    }

    @Override
    public void subscribeVendor(String vendor, MetadataChangeListener listener) {
        final EventsClient client = connectToEvents();
        client.addEventsListener(client.new VendorEventsListener(listener, parser, vendor));
    }

    /**
     * The events client is closed before the HTTP client, which is closed even when the first
     * close throws.
     */
    public void close() {
        // try-with-resources on the field closes the query client after the block, and an
        // IOException from that close lands in the same catch.
        try (client) {
            LOGGER.trace("closing EventsClient");
            // This is null when no subscription ever connected, and then only the query client is
            // closed.
            if (eventsClient != null) {
                eventsClient.close();
            }
            LOGGER.trace("closing AsyncHttpClient");
        } catch (IOException exc) {
            LOGGER.error(exc.getMessage());
            exc.printStackTrace();
        }
    }
}
