/*
 * Takes one change notification as three instrument collections, added, deleted and updated, any
 * of which may be empty.
 */
package lansaren.securitymaster;

import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.Collection;

public interface MetadataChangeListener {

    void changed(Collection<GenericInstrument> added, Collection<GenericInstrument> deleted,
                 Collection<GenericInstrument> updated);
}
