/*
 * Unchecked; SMServerClient throws it for a 404 answer whose body is vendor.
 */
package lansaren.securitymaster.utils.smserv.exceptions;

public class UnknownVendorException extends RuntimeException {
    public UnknownVendorException(String vendorId) {
        super("unknown vendor: " + vendorId);
    }
}
