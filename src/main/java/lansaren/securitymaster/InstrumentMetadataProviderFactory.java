/*
 * Creates providers; the second overload takes a ThreadFactory for the threads a provider starts.
 */
package lansaren.securitymaster;

import java.util.concurrent.ThreadFactory;

public interface InstrumentMetadataProviderFactory {

    InstrumentMetadataProvider createProvider();

    InstrumentMetadataProvider createProvider(ThreadFactory threadFactory);
}
