/*
 * Each method parses one raw answer from an SMInfoSource with the single Gson instance; list
 * answers are read as arrays and wrapped by Arrays.asList, so the returned collections have fixed
 * size and reject add and remove.
 */
package lansaren.securitymaster.utils.json;

import com.google.gson.Gson;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.EventMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.util.Arrays;
import java.util.Collection;

/**
 * Reads the server's JSON answers and event messages.
 */
public class JsonMessagesParser {
    private final Gson gson = new Gson();

    public Collection<CurrencyMessage> getCurrencyInfo(String json) {
        // A JSON null gives a null array, and Arrays.asList then throws NullPointerException.
        return Arrays.asList(gson.fromJson(json, CurrencyMessage[].class));
    }

    public Collection<VendorMessage> getVendorsArray(String json) {
        return Arrays.asList(gson.fromJson(json, VendorMessage[].class));
    }

    public Collection<GenericInstrument> getInstruments(String json) {
        return Arrays.asList(gson.fromJson(json, GenericInstrument[].class));
    }

    public GenericInstrument getInstrumentInstance(String json) {
        return gson.fromJson(json, GenericInstrument.class);
    }

    public EventMessage getEvent(String json) {
        return gson.fromJson(json, EventMessage.class);
    }
}
