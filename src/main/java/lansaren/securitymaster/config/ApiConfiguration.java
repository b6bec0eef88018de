package lansaren.securitymaster.config;

/**
 * Where the Security Master server is; one shared instance, read from the system properties
 * securitymaster.url and securitymaster.protocol on first use.
 */
public class ApiConfiguration {

    private static ApiConfiguration config;

    public final SMServer smServer = new SMServer();

    public static synchronized ApiConfiguration getConfig() {
        if (config == null) {
            config = new ApiConfiguration();
            config.smServer.url = System.getProperty("securitymaster.url", "localhost:8080");
            config.smServer.protocol = System.getProperty("securitymaster.protocol", "http");
        }
        return config;
    }

    public static class SMServer {
        public String url;
        public String protocol;

        /**
         * The events websocket, asked for the events later than the timestamp.
         */
        public String getEvents(long timestamp) {
            return ("https".equals(protocol) ? "wss://" : "ws://") + url + "/events?timestamp=" + timestamp;
        }
    }
}
