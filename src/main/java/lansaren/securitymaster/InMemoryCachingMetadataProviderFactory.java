package lansaren.securitymaster;

import lansaren.securitymaster.localcache.LocalStorageFactory;

import java.util.concurrent.ThreadFactory;

public class InMemoryCachingMetadataProviderFactory implements InstrumentMetadataProviderFactory {

    @Override
    public InstrumentMetadataProvider createProvider() {
        // The wrapper constructor: the in-memory cache wraps the server client
        // in place of the default SafeSMInfoSource.
        return new RemoteMetadataProvider(LocalStorageFactory::createInMemoryCachingStorage);
    }

    @Override
    public InstrumentMetadataProvider createProvider(ThreadFactory threadFactory) {
        return new RemoteMetadataProvider(threadFactory,
                LocalStorageFactory::createInMemoryCachingStorage);
    }

}
