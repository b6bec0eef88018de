/*
 * Builds metadata providers that read from local cache storage instead of a server. The storage
 * from LocalStorageFactory is handed to RemoteMetadataProvider as its client, so no server client
 * is built, and the provider wraps the storage in SafeSMInfoSource.
 */
package lansaren.securitymaster;

import lansaren.securitymaster.localcache.LocalStorageFactory;
import lansaren.securitymaster.utils.smserv.SMInfoSource;

import java.nio.file.Path;
import java.util.concurrent.ThreadFactory;

public class OfflineMetadataProviderFactory implements InstrumentMetadataProviderFactory {

    @Override
    public InstrumentMetadataProvider createProvider() {
        return new RemoteMetadataProvider(createOfflineStorage());
    }

    @Override
    public InstrumentMetadataProvider createProvider(ThreadFactory threadFactory) {
        return new RemoteMetadataProvider(threadFactory, createOfflineStorage());
    }


    /**
     * When the caller gives no path, the cache location comes from
     * LocalStorageFactory.selectCachePath.
     */
    private static SMInfoSource createOfflineStorage() {
        Path path = LocalStorageFactory.selectCachePath();
        return createOfflineStorage(path);
    }

    private static SMInfoSource createOfflineStorage(Path cachePath) {
        return LocalStorageFactory.createOfflineStorage(cachePath);
    }

    /**
     * The storage is already built, so the provider uses the thread factory only for its events
     * connection.
     */
    public InstrumentMetadataProvider createProvider(Path cachePath, ThreadFactory threadFactory) {
        return new RemoteMetadataProvider(threadFactory, createOfflineStorage(cachePath));
    }

    public InstrumentMetadataProvider createProvider(Path cachePath) {
        return new RemoteMetadataProvider(createOfflineStorage(cachePath));
    }
}
