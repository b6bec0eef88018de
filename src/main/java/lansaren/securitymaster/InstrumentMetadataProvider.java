/*
 * Declares, as parsed message objects, the lookups that SMInfoSource offers as raw JSON, with
 * getInstrument and getInstruments in place of its getSymbol and getSymbols and an extra getVendor
 * for one vendor. It also offers three ways to register a MetadataChangeListener: for one symbol,
 * for one vendor, or for every change.
 */
package lansaren.securitymaster;

import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.utils.Filter;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.Collection;

/**
 * Currencies, vendors and instruments of a Security Master server, and subscriptions to their
 * changes.
 */
public interface InstrumentMetadataProvider {

    Collection<CurrencyMessage> getCurrencyInfo();

    Collection<CurrencyMessage> getCurrencyInfo(Filter filter);

    Collection<VendorMessage> getVendors();

    VendorMessage getVendor(String vendorId);

    Collection<GenericInstrument> getInstruments();

    /**
     * Gives a collection because one symbol can be listed under several vendors; in the tests IBM
     * comes back twice.
     */
    Collection<GenericInstrument> getInstrument(String symbol);

    GenericInstrument getInstrument(String vendorId, String symbol);

    Collection<GenericInstrument> getInstruments(String vendorId);

    Collection<GenericInstrument> getInstruments(Filter filter);

    Collection<GenericInstrument> getInstruments(String[] symbols);

    Collection<GenericInstrument> getInstruments(String vendorId, String[] symbols);

    Collection<GenericInstrument> getInstruments(String vendorId, Collection<CharSequence> symbols);

    void subscribe(String symbol, MetadataChangeListener listener);

    void subscribeAll(MetadataChangeListener listener);

    void subscribeVendor(String vendor, MetadataChangeListener listener);
}
