/*
 * Builds providers that talk straight to the server, with only SafeSMInfoSource around the client
 * and no cache.
 */
package lansaren.securitymaster;

import java.util.concurrent.ThreadFactory;

public class RemoteMetadataProviderFactory implements InstrumentMetadataProviderFactory {

    @Override
    public InstrumentMetadataProvider createProvider() {
        return new RemoteMetadataProvider();
    }

    @Override
    public InstrumentMetadataProvider createProvider(ThreadFactory threadFactory) {
        return new RemoteMetadataProvider(threadFactory);
    }
}
