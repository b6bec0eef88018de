/*
 * Builds providers whose server client is wrapped in persistent cache storage. Each createProvider
 * hands RemoteMetadataProvider a function, and the provider's constructor applies it to the server
 * client it creates. The function returns storage from LocalStorageFactory that uses that client
 * as its delegate. The cache path comes from selectCachePath unless the caller gives one, and
 * every variant takes its throttling from selectCacheThrottling.
 */
package lansaren.securitymaster;

import lansaren.securitymaster.localcache.LocalStorageFactory;
import lansaren.securitymaster.utils.smserv.SMInfoSource;

import java.nio.file.Path;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

public class PersistentCachingMetadataProviderFactory implements InstrumentMetadataProviderFactory {

    /**
     * Passes null for the thread factory; the no-argument createProvider uses this form.
     */
    private static SMInfoSource createPersistentCachingStorage(SMInfoSource delegate) {
        Path path = LocalStorageFactory.selectCachePath();
        return LocalStorageFactory.createPersistentCachingStorage(delegate, path,
                LocalStorageFactory.selectCacheThrottling(), null);
    }

    private static SMInfoSource createPersistentCachingStorage(SMInfoSource delegate, ThreadFactory threadFactory) {
        Path path = LocalStorageFactory.selectCachePath();
        return LocalStorageFactory.createPersistentCachingStorage(delegate, path,
                LocalStorageFactory.selectCacheThrottling(), threadFactory);
    }

    @Override
    public InstrumentMetadataProvider createProvider() {
        // the cast picks the wrapper constructor, the overloaded reference alone is ambiguous
        return new RemoteMetadataProvider((Function<SMInfoSource, SMInfoSource>) PersistentCachingMetadataProviderFactory::createPersistentCachingStorage);
    }

    /**
     * The same thread factory reaches both the server client built by the provider and the cache
     * storage that wraps it.
     */
    @Override
    public InstrumentMetadataProvider createProvider(ThreadFactory threadFactory) {
        return new RemoteMetadataProvider(threadFactory,
                delegate -> createPersistentCachingStorage(delegate, threadFactory));
    }

    public InstrumentMetadataProvider createProvider(Path cachePath, ThreadFactory threadFactory) {
        return new RemoteMetadataProvider(threadFactory, makeWrapperFunction(cachePath, threadFactory));
    }


    public InstrumentMetadataProvider createProvider(Path cachePath) {
        return new RemoteMetadataProvider(makeWrapperFunction(cachePath));
    }



    /**
     * The path is captured now, but throttling is read only when the provider's constructor
     * applies the function.
     */
    private Function<SMInfoSource, SMInfoSource> makeWrapperFunction( Path cachePath) {
        return delegate -> LocalStorageFactory.createPersistentCachingStorage(delegate, cachePath,
                LocalStorageFactory.selectCacheThrottling(), null);
    }

    private Function<SMInfoSource, SMInfoSource> makeWrapperFunction( Path cachePath, ThreadFactory threadFactory) {
        return delegate -> LocalStorageFactory.createPersistentCachingStorage(delegate, cachePath,
                LocalStorageFactory.selectCacheThrottling(), threadFactory);
    }
}
