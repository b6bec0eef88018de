package lansaren.securitymaster;

import lansaren.securitymaster.localcache.LocalStorageFactory;
import lansaren.securitymaster.utils.smserv.SMInfoSource;

import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

public class InMemoryCachingMetadataProviderFactory implements InstrumentMetadataProviderFactory {

    @Override
    public InstrumentMetadataProvider createProvider() {
        // The cast selects the wrapper constructor, so the in-memory cache wraps the server client
        // in place of the default SafeSMInfoSource.
        return new RemoteMetadataProvider((Function<SMInfoSource, SMInfoSource>) LocalStorageFactory::createInMemoryCachingStorage);
    }

    @Override
    public InstrumentMetadataProvider createProvider(ThreadFactory threadFactory) {
        return new RemoteMetadataProvider(threadFactory,
                (Function<SMInfoSource, SMInfoSource>) LocalStorageFactory::createInMemoryCachingStorage);
    }

}
