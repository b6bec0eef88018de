/*
 * Keeps one WebSocket session open to the security master events endpoint, pings it, reopens it
 * after it closes, and turns its text frames into instrument added, deleted and updated callbacks.
 * connect opens the socket under a lock only when none is open, with this client registered first
 * and then each EventsListener. onOpen starts a periodic ping on a one-thread scheduler, and
 * onClose passes the reconnect to that same thread. close detaches every listener, stops the ping,
 * sends a close frame and shuts down the scheduler and HTTP client.
 */
package lansaren.securitymaster.utils.smserv;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.securitymaster.MetadataChangeListener;
import lansaren.securitymaster.RemoteMetadataProvider;
import lansaren.securitymaster.config.ApiConfiguration;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.utils.SMUtils;
import lansaren.securitymaster.utils.json.JsonMessagesParser;
import lansaren.timebase.api.messages.securities.GenericInstrument;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectHashSet;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketListener;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;

/**
 * Each connection registers this object as the first listener on the socket, so it sees every
 * session's open, close and frames before the EventsListeners do, until close() detaches it.
 */
public class EventsClient implements Closeable, AutoCloseable, WebSocketListener {
    private static final Log LOGGER = LogFactory.getLog(EventsClient.class);

    private final ApiConfiguration config;
    private final AsyncHttpClient client;
    private final Lock lock = new ReentrantLock();
    private final ScheduledThreadPoolExecutor executorService;

    /**
     * Package-visible so the inner listener classes can resolve the symbols named in an event into
     * instruments.
     */
    final RemoteMetadataProvider provider;
    /**
     * Holds the listeners to register again on every reconnect and to detach in close().
     */
    private final List<EventsListener> listeners;

    /**
     * A null value means no session is open. connect opens one only in that state, and reconnect
     * sets it back to null.
     */
    private WebSocket webSocket = null;
    /**
     * Counts the text frames this client has seen across all sessions. It is never reset and is
     * logged at each reconnect.
     */
    private long count = 0L;
    /**
     * Passed to config.smServer.getEvents to build the endpoint URL. It is set at construction and
     * again at the start of each reconnect.
     */
    private long timestamp;

    private ScheduledFuture<?> pingTask = null;

    public EventsClient(ApiConfiguration config, RemoteMetadataProvider provider) {
        this.config = config;

        this.client = Dsl.asyncHttpClient(SMServerClient.getBuilder().setKeepAlive(true));
        this.listeners = new ObjectArrayList<>();
        this.timestamp = System.currentTimeMillis();
        this.provider = provider;
        // The cast holds because newScheduledThreadPool returns a ScheduledThreadPoolExecutor.
        // With a single thread, ping frames and reconnect attempts never run at the same time.
        this.executorService = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(1);
        // Drops a cancelled ping task from the queue at once instead of keeping it until its next
        // scheduled run.
        this.executorService.setRemoveOnCancelPolicy(true);
    }

    /**
     * Same as the other constructor, but threadFactory makes both the HTTP client's threads and
     * the scheduler thread.
     */
    public EventsClient(ApiConfiguration config, RemoteMetadataProvider provider, ThreadFactory threadFactory) {
        this.config = config;

        DefaultAsyncHttpClientConfig.Builder builder = SMServerClient.getBuilder().setThreadFactory(threadFactory);
        this.client = Dsl.asyncHttpClient(builder.setKeepAlive(true));
        this.listeners = new ObjectArrayList<>();
        this.timestamp = System.currentTimeMillis();
        this.provider = provider;
        this.executorService = (ScheduledThreadPoolExecutor)Executors.newScheduledThreadPool(1, threadFactory);
        this.executorService.setRemoveOnCancelPolicy(true);
    }

    /**
     * Puts this client ahead of the given listeners on the new socket and records any listener not
     * seen before.
     */
    private WebSocketUpgradeHandler.Builder getBuilder(EventsListener... listeners) {
        WebSocketUpgradeHandler.Builder builder = new WebSocketUpgradeHandler.Builder().addWebSocketListener(this);
        for (EventsListener listener: listeners) {
            builder.addWebSocketListener(listener);
            // reconnects pass the already registered listeners back in
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
        return builder;
    }

    /**
     * The lock makes the null check and the open one step, so concurrent calls open at most one
     * session. When a session is already open the call does nothing and the passed listeners are
     * not registered. get() blocks until the upgrade completes; on failure webSocket stays null.
     */
    public void connect(EventsListener... listeners) throws InterruptedException, ExecutionException {
        lock.lock();
        try {
            if (webSocket == null) {
                webSocket = client.prepareGet(config.smServer.getEvents(timestamp))
                        .execute(getBuilder(listeners).build())
                        .get();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * First ensures a session using only the already known listeners, then adds the new one to the
     * list and to the live socket. For example, the first call connects with an empty array, so
     * the socket starts with only this client, and then the listener is attached. A failed connect
     * closes the HTTP client and throws an unchecked exception with no message.
     */
    public void addEventsListener(EventsListener listener) {
        try {
            connect(listeners.toArray(new EventsListener[0]));
        } catch (ExecutionException | InterruptedException exc) {
            LOGGER.error(String.format("connection failed: %s", exc.getMessage()));
            try {
                client.close();
            } catch (IOException e) {
                LOGGER.error(e.getMessage());
            }
            throw new RuntimeException();
        }

        lock.lock();
        try {
            listeners.add(listener);
            webSocket.addWebSocketListener(listener);
        } finally {
            lock.unlock();
        }
    }

    private void endPingTask() {
        if (pingTask != null) {
            // Passing true interrupts a ping frame that is being sent at that moment.
            pingTask.cancel(true);
            pingTask = null;
        }
    }

    @Override
    public void close() throws IOException {
        LOGGER.info("closing lansaren.securitymaster.utils.smserv.EventsClient");
        if (webSocket != null) {
            // Listeners, this client among them, are detached before the close frame goes out, so
            // they get no further frames from this session and its close makes no reconnect.
            listeners.forEach(webSocket::removeWebSocketListener);
            webSocket.removeWebSocketListener(this);
            endPingTask();
            webSocket.sendCloseFrame();
        }
        // shutdownNow interrupts the scheduler thread, which ends a reconnect that is pausing
        // between attempts.
        executorService.shutdownNow();
        client.close();
    }

    @Override
    public void onOpen(WebSocket websocket) {
        LOGGER.info(String.format("opening websocket session %s", websocket.getRemoteAddress().toString()));
        // The first ping goes out 1 s after open and then every 2 s, always on the socket that
        // just opened. A later open replaces the stored task.
        pingTask = executorService.scheduleAtFixedRate(websocket::sendPingFrame, 1000L, 2000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onClose(WebSocket websocket, int code, String reason) {
        // Reconnects on the scheduler thread: a connect awaited on the I/O thread that delivers
        // onClose never completes. After close() the scheduler is shut down and none is made.
        if (!executorService.isShutdown()) {
            executorService.execute(() -> reconnect(websocket, reason));
        }
    }

    /**
     * Runs on the scheduler thread. Each pass calls connect with all known listeners, and a failed
     * pass pauses 1 s. Once 60 000 ms have passed since start, it closes the whole client and
     * throws.
     */
    private void reconnect(WebSocket websocket, String reason) {
        endPingTask();
        // The reopened session's URL is built from the reconnect time, not from construction time.
        timestamp = System.currentTimeMillis();
        // Clearing this is what makes the next connect open a new socket instead of returning at
        // once.
        webSocket = null;
        LOGGER.info(String.format("received %d messages", count));
        LOGGER.info(String.format("closing websocket session %s.%s", websocket.getRemoteAddress().toString(), reason));
        LOGGER.info("trying to reconnect");
        long start = System.currentTimeMillis();
        while (true) {
            try {
                connect(listeners.toArray(new EventsListener[0]));
                break;
            } catch (ExecutionException | InterruptedException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // an interrupt during the pause, as from close(), ends the retries
                    Thread.currentThread().interrupt();
                    return;
                }
                // The deadline is checked after each pause, so the final attempt can start up to
                // about a second before it. The connect time of each attempt also counts toward
                // the deadline.
                if (System.currentTimeMillis() - start >= 60000) {
                    LOGGER.error(String.format("reconnect failed: %s", e.getMessage()));
                    try {
                        close();
                    } catch (IOException e1) {
                        LOGGER.error(e1.getMessage());
                    }
                    throw new RuntimeException();
                }
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        LOGGER.error("error occurred in websocket session: " + t.getMessage());
        t.printStackTrace();
    }

    @Override
    public void onTextFrame(String payload, boolean finalFragment, int rsv) {
        LOGGER.info(String.format("received message: %s", payload));
        // Only counts frames; turning them into events is left to the EventsListeners on the same
        // socket.
        count++;
    }

    @Override
    public void onPingFrame(byte[] payload) {
        LOGGER.trace("PING frame received");
    }

    @Override
    public void onPongFrame(byte[] payload) {
        LOGGER.trace("PONG frame received.");
    }

    /**
     * A non-static inner class, so it is created through an EventsClient instance and uses that
     * client's provider. It reports every accepted event to listener.changed with two of the three
     * lists empty.
     */
    public class EventsListener implements WebSocketListener {
        protected final MetadataChangeListener listener;
        protected final JsonMessagesParser parser;

        public EventsListener(MetadataChangeListener listener, JsonMessagesParser parser) {
            this.listener = listener;
            this.parser = parser;
        }

        @Override
        public void onOpen(WebSocket websocket) { }

        @Override
        public void onClose(WebSocket websocket, int i, String s) {}

        @Override
        public void onError(Throwable t) {
            LOGGER.error("error occurred in websocket session: " + t.getMessage());
            t.printStackTrace();
        }

        @Override
        public void onTextFrame(String payload, boolean finalFragment, int rsv) {
            // The parsed message goes through isAccepted before any instruments are looked up.
            EventMessage message = parser.getEvent(payload);
            if (isAccepted(message)) {
                String vendor = message.getSymbol().toString();
                // Empty defaults mean that for an event type outside these three, changed still
                // runs with all three lists empty.
                Collection<GenericInstrument> added = new ObjectArrayList<>();
                Collection<GenericInstrument> deleted = new ObjectArrayList<>();
                Collection<GenericInstrument> updated = new ObjectArrayList<>();
                switch (message.getEventType()) {
                    case ADDED:
                        added = provider.getInstruments(vendor, SMUtils.getSecuritiesArray(message));
                        break;
                    case DELETED:
                        deleted = provider.getInstruments(vendor, SMUtils.getSecuritiesArray(message));
                        break;
                    case UPDATED:
                        updated = provider.getInstruments(vendor, SMUtils.getSecuritiesArray(message));
                        break;
                }
                listener.changed(added, deleted, updated);
            }
        }

        /**
         * The base listener takes every message; subclasses narrow it.
         */
        protected boolean isAccepted(EventMessage message) {
            return true;
        }
    }

    public class VendorEventsListener extends EventsListener {
        private final String vendorId;

        public VendorEventsListener(MetadataChangeListener listener, JsonMessagesParser parser, String vendorId) {
            super(listener, parser);
            this.vendorId = vendorId;
        }

        @Override
        protected boolean isAccepted(EventMessage message) {
            // Compares the vendor id with the message's symbol, ignoring case.
            return message.getSymbol().toString().equalsIgnoreCase(vendorId);
        }
    }

    public class InstrumentEventsListener extends EventsListener {
        private final String name;

        public InstrumentEventsListener(MetadataChangeListener listener, JsonMessagesParser parser, String name) {
            super(listener, parser);
            this.name = name;
        }

        @Override
        public void onTextFrame(String payload, boolean finalFragment, int rsv) {
            EventMessage message = parser.getEvent(payload);
            // This override checks the message's security names instead of isAccepted. It fires
            // only when name is among them and then fetches just that one instrument. For example,
            // names A and B with name B put one instrument in the list for the event type.
            ObjectHashSet<String> instruments = new ObjectHashSet<>(SMUtils.getSecuritiesArray(message));
            if (instruments.contains(name)) {
                String vendor = message.getSymbol().toString();
                ObjectArrayList<GenericInstrument> added = new ObjectArrayList<>();
                ObjectArrayList<GenericInstrument> deleted = new ObjectArrayList<>();
                ObjectArrayList<GenericInstrument> updated = new ObjectArrayList<>();
                switch (message.getEventType()) {
                    case ADDED:
                        added.add(provider.getInstrument(vendor, name));
                        break;
                    case DELETED:
                        deleted.add(provider.getInstrument(vendor, name));
                        break;
                    case UPDATED:
                        updated.add(provider.getInstrument(vendor, name));
                        break;
                }
                listener.changed(added, deleted, updated);
            }
        }
    }
}
