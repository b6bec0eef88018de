/*
 * Each test runs a fresh SMServerStub on a free port with the data in stubs/securities.json and a
 * new RemoteMetadataProvider, and closes the provider before stopping the server. Callbacks land
 * in a blocking queue that nextChange reads with a ten-second limit, while await polls for other
 * conditions.
 */
package lansaren.securitymaster;

import com.google.gson.JsonObject;
import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.json.JsonMessagesParser;
import lansaren.securitymaster.utils.smserv.EventsClient;
import lansaren.timebase.api.messages.securities.GenericInstrument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import smserver.SMServerStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class RemoteMetadataProviderTest {
    /**
     * Read from the working directory; the assertions imply currencies USD, EUR, GBP and vendors
     * NYSE with IBM and GE, LSE with VOD and IBM, and CME with ES, in that order.
     */
    private static final Path DATA = Path.of("stubs/securities.json");
    private static final List<String> NONE = List.of();

    private SMServerStub server;
    private RemoteMetadataProvider provider;
    /**
     * Each element holds one callback's collections in the order added, deleted, updated, handed
     * from whichever thread calls the listener to the test.
     */
    private final BlockingQueue<List<Collection<GenericInstrument>>> changes = new LinkedBlockingQueue<>();
    /**
     * List.of rejects null, so a null collection would make the listener throw and nothing would
     * be queued.
     */
    private final MetadataChangeListener listener = (added, deleted, updated) -> changes.add(List.of(added, deleted, updated));

    @BeforeEach
    void start() throws IOException {
        server = new SMServerStub(DATA).start(0);
        // Set on the shared configuration before the provider is built; the client reads it per
        // request, so factory-made providers below use this port too.
        ApiConfiguration.getConfig().smServer.url = "localhost:" + server.port();
        provider = new RemoteMetadataProvider();
    }

    @AfterEach
    void stop() {
        provider.close();
        server.stop();
    }

    private static <T> List<String> symbols(Collection<T> items, Function<T, CharSequence> symbol) {
        return items.stream().map(item -> item == null ? null : symbol.apply(item).toString()).collect(Collectors.toList());
    }

    private static List<String> symbols(Collection<GenericInstrument> instruments) {
        return symbols(instruments, GenericInstrument::getSymbol);
    }

    private static JsonObject instrument(String symbol, String currency) {
        JsonObject instrument = new JsonObject();
        instrument.addProperty("symbol", symbol);
        instrument.addProperty("type", "EQUITY");
        instrument.addProperty("currency", currency);
        return instrument;
    }

    /** The next change the listener got, as the symbols added, deleted and updated. */
    private List<List<String>> nextChange() throws InterruptedException {
        List<Collection<GenericInstrument>> change = changes.poll(10, TimeUnit.SECONDS);
        assertNotNull(change, "no change arrived");
        return change.stream().map(RemoteMetadataProviderTest::symbols).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 100 ms apart, about ten seconds, then one last check that must pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void currencies() {
        assertEquals(List.of("USD", "EUR", "GBP"), symbols(provider.getCurrencyInfo(), c -> c.getSymbol()));
        assertEquals(List.of("EUR"), symbols(provider.getCurrencyInfo(new Filter().add("symbol", "EUR")), c -> c.getSymbol()));
    }

    @Test
    void vendors() {
        assertEquals(List.of("NYSE", "LSE", "CME"), symbols(provider.getVendors(), v -> v.getSymbol()));
        // Lower-case lse is expected to find LSE, so vendor ids match ignoring case; an unknown
        // vendor gives null.
        assertEquals("LSE", provider.getVendor("lse").getSymbol().toString());
        assertNull(provider.getVendor("NASDAQ"));
    }

    @Test
    void allInstruments() {
        // Vendors in file order, then each vendor's instruments; IBM appears for NYSE and for LSE.
        assertEquals(List.of("IBM", "GE", "VOD", "IBM", "ES"), symbols(provider.getInstruments()));
    }

    @Test
    void instrumentsOfSymbolFromEveryVendor() {
        assertEquals(List.of("IBM", "IBM"), symbols(provider.getInstrument("IBM")));
        // The stub answers an unknown symbol with 404 symbol, which the client raises as
        // UnknownSymbolException; the provider is expected to return an empty collection instead.
        assertTrue(provider.getInstrument("MSFT").isEmpty());
    }

    @Test
    void instrumentOfVendor() {
        assertEquals("VOD", provider.getInstrument("LSE", "VOD").getSymbol().toString());
        // NASDAQ is an unknown vendor (404 vendor) and VOD is not listed under NYSE (404 symbol);
        // both are expected as null.
        assertNull(provider.getInstrument("NASDAQ", "VOD"));
        assertNull(provider.getInstrument("NYSE", "VOD"));
    }

    @Test
    void instrumentsOfVendor() {
        assertEquals(List.of("IBM", "GE"), symbols(provider.getInstruments("NYSE")));
        assertTrue(provider.getInstruments("NASDAQ").isEmpty());
    }

    @Test
    void instrumentsByFilter() {
        // Both conditions must hold, which leaves NYSE's two instruments.
        assertEquals(List.of("IBM", "GE"), symbols(provider.getInstruments(new Filter().add("type", "EQUITY").add("currency", "USD"))));
    }

    @Test
    void instrumentsBySymbols() {
        // Results follow the data's order, not the array's; under LSE only IBM matches, as GE is
        // listed under NYSE alone.
        assertEquals(List.of("IBM", "IBM", "ES"), symbols(provider.getInstruments(new String[]{"IBM", "ES"})));
        assertEquals(List.of("IBM"), symbols(provider.getInstruments("LSE", new String[]{"IBM", "GE"})));
        assertEquals(List.of("VOD"), symbols(provider.getInstruments("LSE", List.<CharSequence>of("VOD", "ES"))));
    }

    @Test
    void subscribeAll() throws InterruptedException {
        provider.subscribeAll(listener);
        // The stub records this put as an ADDED event and sends it to open sessions, and the
        // provider is expected to turn it into one callback.
        server.put("NYSE", instrument("MSFT", "USD"));
        assertEquals(List.of(List.of("MSFT"), NONE, NONE), nextChange());
        server.put("NYSE", instrument("MSFT", "EUR"));
        assertEquals(List.of(NONE, NONE, List.of("MSFT")), nextChange());
        // the instrument is already gone from the server when its deletion is handled
        server.delete("NYSE", "MSFT");
        // A deletion still gives one callback, with all three collections empty.
        assertEquals(List.of(NONE, NONE, NONE), nextChange());
    }

    @Test
    void subscribeVendor() throws InterruptedException {
        provider.subscribeVendor("lse", listener);
        // The NYSE change must produce no callback, otherwise it would be the first change taken
        // from the queue.
        server.put("NYSE", instrument("MSFT", "USD"));
        server.put("LSE", instrument("BP", "GBP"));
        assertEquals(List.of(List.of("BP"), NONE, NONE), nextChange());
    }

    @Test
    void subscribeSymbol() throws InterruptedException {
        provider.subscribe("BP", listener);
        server.put("NYSE", instrument("MSFT", "USD"));
        server.put("LSE", instrument("BP", "GBP"));
        assertEquals(List.of(List.of("BP"), NONE, NONE), nextChange());
    }

    @Test
    void subscriptionLivesOnServerRestart() throws Exception {
        provider.subscribeAll(listener);
        int port = server.port();
        server.stop();
        // The new stub has no sessions and no recorded events, so the callback for NQ shows the
        // provider connected to it again by itself.
        server = new SMServerStub(DATA).start(port);
        server.put("CME", instrument("NQ", "USD"));
        assertEquals(List.of(List.of("NQ"), NONE, NONE), nextChange());
    }

    @Test
    void subscribeAgainOnceServerIsUp() throws Exception {
        int port = server.port();
        server.stop();
        // With no server the subscription fails at once, and a later subscribeAll on the restarted
        // server works.
        assertThrows(RuntimeException.class, () -> provider.subscribeAll(listener));
        server = new SMServerStub(DATA).start(port);
        provider.subscribeAll(listener);
        server.put("NYSE", instrument("MSFT", "USD"));
        assertEquals(List.of(List.of("MSFT"), NONE, NONE), nextChange());
    }

    @Test
    void listenersAddedAtOnceShareOneSession() throws Exception {
        EventsClient events = new EventsClient(ApiConfiguration.getConfig(), provider);
        // Two threads add listeners to one EventsClient at the same time; the assertion below
        // expects a single websocket session for both.
        Thread other = new Thread(() -> events.addEventsListener(events.new EventsListener(listener, new JsonMessagesParser())));
        other.start();
        events.addEventsListener(events.new EventsListener(listener, new JsonMessagesParser()));
        other.join();
        // Leaves time for a second connection, if one were opened, to reach the stub before
        // sessions are counted.
        Thread.sleep(500);
        assertEquals(1, server.openSessions());
        events.close();
    }

    @Test
    void closeEndsSubscriptions() throws InterruptedException {
        provider.subscribeAll(listener);
        // The websocket opens asynchronously, so the test waits for the stub to see it before
        // closing.
        await(() -> server.openSessions() == 1);
        provider.close();
        await(() -> server.openSessions() == 0);
        server.put("NYSE", instrument("MSFT", "USD"));
        assertNull(changes.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void remoteFactories() {
        InstrumentMetadataProvider plain = new RemoteMetadataProviderFactory().createProvider();
        assertEquals(3, plain.getVendors().size());
        ((RemoteMetadataProvider) plain).close();

        AtomicInteger threads = new AtomicInteger();
        // Counts every thread created; a count above zero shows the factory was used.
        ThreadFactory counting = runnable -> {
            threads.incrementAndGet();
            return Executors.defaultThreadFactory().newThread(runnable);
        };
        InstrumentMetadataProvider withThreads = new RemoteMetadataProviderFactory().createProvider(counting);
        assertEquals(3, withThreads.getVendors().size());
        assertTrue(threads.get() > 0);
        ((RemoteMetadataProvider) withThreads).close();
    }

    @Test
    void inMemoryCacheAnswersWithoutServer() {
        InstrumentMetadataProvider cached = new InMemoryCachingMetadataProviderFactory().createProvider();
        assertEquals(List.of("IBM", "GE"), symbols(cached.getInstruments("NYSE")));
        server.stop();
        // The repeated NYSE query is answered from memory with the server stopped; getVendors was
        // never asked, so it needs the server and fails.
        assertEquals(List.of("IBM", "GE"), symbols(cached.getInstruments("NYSE")));
        assertThrows(RuntimeException.class, cached::getVendors);
        ((RemoteMetadataProvider) cached).close();
    }

    @Test
    void persistentCacheThenOffline(@TempDir Path dir) throws InterruptedException {
        Path file = dir.resolve("cache").resolve("answers.properties");
        // Set before the factory runs so selectCacheThrottling reads 100 ms; the property stays
        // set for the rest of the JVM.
        System.setProperty("securitymaster.cache.throttling", "100");
        InstrumentMetadataProvider cached = new PersistentCachingMetadataProviderFactory().createProvider(file);
        assertEquals(List.of("IBM", "GE"), symbols(cached.getInstruments("NYSE")));
        // The file appears after the first scheduled save; answers asked later reach it through
        // later saves, at the latest on close.
        await(() -> Files.exists(file));
        assertEquals("LSE", cached.getVendor("LSE").getSymbol().toString());
        ((RemoteMetadataProvider) cached).close();
        server.stop();

        // Reads only the file: the NYSE and vendor answers are there, but currencies were never
        // asked, so that call throws IllegalStateException.
        InstrumentMetadataProvider offline = new OfflineMetadataProviderFactory().createProvider(file);
        assertEquals(List.of("IBM", "GE"), symbols(offline.getInstruments("NYSE")));
        assertEquals("LSE", offline.getVendor("LSE").getSymbol().toString());
        assertThrows(IllegalStateException.class, offline::getCurrencyInfo);
        ((RemoteMetadataProvider) offline).close();
    }
}
