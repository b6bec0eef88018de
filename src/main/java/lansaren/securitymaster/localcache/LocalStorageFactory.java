package lansaren.securitymaster.localcache;

import lansaren.securitymaster.utils.smserv.SMInfoSource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadFactory;

/**
 * Storages that keep the server's answers in memory or in a file, or answer from that file alone.
 */
public class LocalStorageFactory {

    /**
     * The system property securitymaster.cache.path, else a file in the user's home.
     */
    public static Path selectCachePath() {
        String path = System.getProperty("securitymaster.cache.path");
        return path != null ? Paths.get(path) : Paths.get(System.getProperty("user.home"), ".securitymaster-cache.properties");
    }

    /**
     * The system property securitymaster.cache.throttling: at most one write to the file in that
     * many milliseconds.
     */
    public static long selectCacheThrottling() {
        return Long.getLong("securitymaster.cache.throttling", 1000L);
    }

    public static SMInfoSource createInMemoryCachingStorage(SMInfoSource delegate) {
        return new CachingStorage(delegate, null, 0L, null);
    }

    public static SMInfoSource createPersistentCachingStorage(SMInfoSource delegate, Path cachePath, long throttling,
                                                              ThreadFactory threadFactory) {
        return new CachingStorage(delegate, cachePath, throttling, threadFactory);
    }

    public static SMInfoSource createOfflineStorage(Path cachePath) {
        return new CachingStorage(null, cachePath, 0L, null);
    }
}
