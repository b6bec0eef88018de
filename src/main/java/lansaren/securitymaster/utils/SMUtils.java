/*
 * Copies an event's security symbols into a new array; a null list throws.
 */
package lansaren.securitymaster.utils;

import lansaren.securitymaster.messages.EventMessage;

public class SMUtils {

    public static String[] getSecuritiesArray(EventMessage message) {
        return message.getSecurities().toArray(new String[0]);
    }
}
