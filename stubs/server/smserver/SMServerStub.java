// Stand-in for the Security Master server: answers the library's HTTP requests and serves its
// /events websocket from the data file it loads, and records each change as an event.
package smserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.websocket.WsConnectContext;
import io.javalin.websocket.WsContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class SMServerStub {
    private final List<JsonObject> currencies = new ArrayList<>();
    private final Map<String, List<JsonObject>> securities = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, WsContext> sessions = new LinkedHashMap<>();
    private final Javalin app;

    public SMServerStub(Path data) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        root.getAsJsonArray("currencies").forEach(currency -> currencies.add(currency.getAsJsonObject()));
        root.getAsJsonObject("securities").entrySet().forEach(vendor -> vendor.getValue().getAsJsonArray()
                .forEach(instrument -> put(vendor.getKey(), instrument.getAsJsonObject(), false)));
        app = Javalin.create()
                .get("/currencies", locked(ctx -> answer(ctx, select(ctx, currencies.stream()))))
                .get("/vendors", locked(ctx -> answer(ctx, vendors())))
                .get("/securities", locked(ctx -> answer(ctx, select(ctx, all()))))
                .get("/securities/{symbol}", locked(ctx -> {
                    JsonArray found = select(ctx, all().filter(i -> symbolOf(i).equals(ctx.pathParam("symbol"))));
                    answer(ctx, found.isEmpty() ? null : found, "symbol");
                }))
                .get("/vendors/{vendor}/securities", locked(ctx -> {
                    List<JsonObject> list = securities.get(ctx.pathParam("vendor"));
                    answer(ctx, list == null ? null : select(ctx, list.stream()), "vendor");
                }))
                .get("/vendors/{vendor}/securities/{symbol}", locked(ctx -> {
                    List<JsonObject> list = securities.get(ctx.pathParam("vendor"));
                    answer(ctx, list == null ? null : find(list, ctx.pathParam("symbol")), list == null ? "vendor" : "symbol");
                }))
                .post("/vendors/{vendor}/securities",
                        ctx -> put(ctx.pathParam("vendor"), JsonParser.parseString(ctx.body()).getAsJsonObject()))
                .delete("/vendors/{vendor}/securities/{symbol}", ctx -> {
                    if (!delete(ctx.pathParam("vendor"), ctx.pathParam("symbol"))) {
                        ctx.status(404).result("symbol");
                    }
                })
                .ws("/events", ws -> {
                    ws.onConnect(this::connect);
                    ws.onClose(ctx -> closed(ctx.sessionId()));
                });
    }

    public static void main(String[] args) throws IOException {
        new SMServerStub(Path.of(args[1])).start(Integer.parseInt(args[0]));
    }

    /** Port 0 picks a free one. */
    public SMServerStub start(int port) {
        app.start("localhost", port);
        return this;
    }

    public int port() {
        return app.port();
    }

    public void stop() {
        app.stop();
    }

    public synchronized int openSessions() {
        return sessions.size();
    }

    /** Adds the instrument to the vendor, or replaces the one with its symbol. */
    public void put(String vendor, JsonObject instrument) {
        put(vendor, instrument, true);
    }

    private synchronized void put(String vendor, JsonObject instrument, boolean record) {
        List<JsonObject> list = securities.computeIfAbsent(vendor, v -> new ArrayList<>());
        JsonObject old = find(list, symbolOf(instrument));
        if (old != null) {
            list.set(list.indexOf(old), instrument);
        } else {
            list.add(instrument);
        }
        if (record) {
            record(vendor, old != null ? "UPDATED" : "ADDED", symbolOf(instrument));
        }
    }

    public synchronized boolean delete(String vendor, String symbol) {
        List<JsonObject> list = securities.get(vendor);
        JsonObject old = list == null ? null : find(list, symbol);
        if (old != null) {
            list.remove(old);
            record(vendor, "DELETED", symbol);
        }
        return old != null;
    }

    private void record(String vendor, String eventType, String symbol) {
        JsonObject event = new JsonObject();
        event.addProperty("symbol", vendor);
        event.addProperty("eventType", eventType);
        JsonArray changed = new JsonArray();
        changed.add(symbol);
        event.add("securities", changed);
        event.addProperty("timestamp", System.currentTimeMillis());
        events.add(event);
        sessions.values().forEach(session -> session.send(event.toString()));
    }

    /** Sends the recorded events later than the asked timestamp, then keeps the session for new ones. */
    private synchronized void connect(WsConnectContext ctx) {
        long timestamp = Long.parseLong(ctx.queryParam("timestamp"));
        events.stream().filter(e -> e.get("timestamp").getAsLong() > timestamp).forEach(e -> ctx.send(e.toString()));
        sessions.put(ctx.sessionId(), ctx);
    }

    private synchronized void closed(String sessionId) {
        sessions.remove(sessionId);
    }

    /** HTTP answers are read under the lock that changes take. */
    private Handler locked(Handler handler) {
        return ctx -> {
            synchronized (this) {
                handler.handle(ctx);
            }
        };
    }

    private JsonArray vendors() {
        JsonArray vendors = new JsonArray();
        securities.keySet().forEach(vendor -> {
            JsonObject v = new JsonObject();
            v.addProperty("symbol", vendor);
            vendors.add(v);
        });
        return vendors;
    }

    private Stream<JsonObject> all() {
        return securities.values().stream().flatMap(List::stream);
    }

    /** Keeps the entries whose fields have the values of the query parameters; symbols=A,B selects symbols. */
    private static JsonArray select(Context ctx, Stream<JsonObject> items) {
        JsonArray selected = new JsonArray();
        items.filter(item -> ctx.queryParamMap().entrySet().stream().allMatch(p -> p.getKey().equals("symbols")
                        ? Arrays.asList(p.getValue().get(0).split(",")).contains(symbolOf(item))
                        : item.has(p.getKey()) && item.get(p.getKey()).getAsString().equals(p.getValue().get(0))))
                .forEach(selected::add);
        return selected;
    }

    private static JsonObject find(List<JsonObject> list, String symbol) {
        return list.stream().filter(i -> symbolOf(i).equals(symbol)).findFirst().orElse(null);
    }

    private static String symbolOf(JsonObject item) {
        return item.get("symbol").getAsString();
    }

    private static void answer(Context ctx, JsonElement json) {
        ctx.contentType("application/json").result(json.toString());
    }

    /** A 404 whose body names what is unknown when there is no answer. */
    private static void answer(Context ctx, JsonElement json, String unknown) {
        if (json == null) {
            ctx.status(404).result(unknown);
        } else {
            answer(ctx, json);
        }
    }
}
