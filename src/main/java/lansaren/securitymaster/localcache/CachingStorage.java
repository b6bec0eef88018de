/*
 * Each SMInfoSource call becomes a key, the method name plus Arrays.deepToString of its arguments,
 * looked up in a concurrent map. Only a miss runs the supplier that asks the delegate and raises
 * the changed flag. The scheduled writer and close both call save, which writes the whole map only
 * while that flag is up. close also closes the delegate.
 */
package lansaren.securitymaster.localcache;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.utils.Filter;
import lansaren.securitymaster.utils.smserv.SMInfoSource;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Keeps each answer under its request (method and arguments) and answers a repeat without the
 * delegate. With a path the answers are loaded from that file at start and written to it by a
 * background thread, at most once per throttling period and once more on close. With no delegate
 * it answers only from the file.
 */
class CachingStorage implements SMInfoSource {
    private static final Log LOGGER = LogFactory.getLog(CachingStorage.class);

    private final SMInfoSource delegate;
    private final Path path;
    /**
     * Raw JSON answers by key, e.g. getSymbols[NYSE] for getSymbols("NYSE"); an offline storage
     * answers exactly the keys the file holds.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final AtomicBoolean changed = new AtomicBoolean();
    /**
     * Null unless both a delegate and a path are given: the in-memory storage has no file and the
     * offline one never gets new answers.
     */
    private final ScheduledExecutorService writer;

    CachingStorage(SMInfoSource delegate, Path path, long throttling, ThreadFactory threadFactory) {
        this.delegate = delegate;
        this.path = path;
        if (path != null && Files.exists(path)) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(path)) {
                properties.load(reader);
            } catch (IOException exc) {
                // An existing file that can't be read fails the construction rather than starting
                // empty.
                throw new UncheckedIOException(exc);
            }
            properties.forEach((request, answer) -> answers.put((String) request, (String) answer));
        }
        if (delegate != null && path != null) {
            writer = threadFactory != null ? Executors.newSingleThreadScheduledExecutor(threadFactory)
                    : Executors.newSingleThreadScheduledExecutor();
            // The first save runs one throttling period after construction, each later one that
            // long after the previous finished; scheduleWithFixedDelay throws
            // IllegalArgumentException for a period of zero or less.
            writer.scheduleWithFixedDelay(this::save, throttling, throttling, TimeUnit.MILLISECONDS);
        } else {
            writer = null;
        }
    }

    private String get(Supplier<String> request, String method, Object... arguments) {
        // Arrays are expanded, so getSymbols("LSE", new String[]{"VOD", "ES"}) gives
        // getSymbols[LSE, [VOD, ES]], the same key as the collection overload with a list printing
        // as [VOD, ES]; a Filter adds its query text.
        String key = method + Arrays.deepToString(arguments);
        String answer = answers.get(key);
        if (answer == null) {
            if (delegate == null) {
                // Any request not found in the file fails here; the tests expect this
                // IllegalStateException.
                throw new IllegalStateException("not in the offline storage: " + key);
            }
            // If the delegate throws, nothing is stored and the next call asks again; a null
            // answer makes the map's put throw NullPointerException.
            answer = request.get();
            answers.put(key, answer);
            changed.set(true);
        }
        return answer;
    }

    /**
     * Writes the answers to the file when new ones were kept since the last write.
     */
    private synchronized void save() {
        // The flag is cleared before the map is copied, so an answer kept during a write raises it
        // again and goes into the next write.
        if (!changed.getAndSet(false)) {
            return;
        }
        Properties properties = new Properties();
        properties.putAll(answers);
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            try (Writer out = Files.newBufferedWriter(path)) {
                properties.store(out, "Security Master answers");
            }
        } catch (IOException exc) {
            // A failed write is only logged; with the flag already cleared, these answers are
            // written again only after another new one arrives.
            LOGGER.error("couldn't write the cache " + path + ": " + exc.getMessage());
        }
    }

    @Override
    public String getCurrencyInfo() {
        return get(() -> delegate.getCurrencyInfo(), "getCurrencyInfo");
    }

    @Override
    public String getCurrencyInfo(Filter filter) {
        return get(() -> delegate.getCurrencyInfo(filter), "getCurrencyInfo", filter);
    }

    @Override
    public String getVendors() {
        return get(() -> delegate.getVendors(), "getVendors");
    }

    @Override
    public String getSymbols() {
        return get(() -> delegate.getSymbols(), "getSymbols");
    }

    @Override
    public String getSymbol(String symbol) {
        return get(() -> delegate.getSymbol(symbol), "getSymbol", symbol);
    }

    @Override
    public String getSymbol(String vendorId, String symbol) {
        return get(() -> delegate.getSymbol(vendorId, symbol), "getSymbol", vendorId, symbol);
    }

    @Override
    public String getSymbols(String vendorId) {
        return get(() -> delegate.getSymbols(vendorId), "getSymbols", vendorId);
    }

    @Override
    public String getSymbols(Filter filter) {
        return get(() -> delegate.getSymbols(filter), "getSymbols", filter);
    }

    @Override
    public String getSymbols(String[] symbols) {
        // The cast keeps the array one argument: without it varargs would spread it, and a
        // one-symbol array would give getSymbols[IBM], the key of getSymbols("IBM") for a vendor.
        return get(() -> delegate.getSymbols(symbols), "getSymbols", (Object) symbols);
    }

    @Override
    public String getSymbols(String vendorId, String[] symbols) {
        return get(() -> delegate.getSymbols(vendorId, symbols), "getSymbols", vendorId, symbols);
    }

    @Override
    public String getSymbols(String vendorId, Collection<CharSequence> symbols) {
        return get(() -> delegate.getSymbols(vendorId, symbols), "getSymbols", vendorId, symbols);
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            // Shutting down first stops further scheduled runs; the final save, being
            // synchronized, waits for a run already in progress.
            writer.shutdown();
            save();
        }
        if (delegate != null) {
            delegate.close();
        }
    }
}
