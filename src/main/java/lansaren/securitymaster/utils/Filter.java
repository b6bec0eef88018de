package lansaren.securitymaster.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Field = value conditions; an answer keeps the entries whose fields have all those values.
 */
public class Filter {
    private final Map<String, String> conditions = new LinkedHashMap<>();

    public Filter add(String field, String value) {
        conditions.put(field, value);
        return this;
    }

    /**
     * The conditions as URL query parameters, e.g. type=EQUITY&amp;currency=USD.
     */
    @Override
    public String toString() {
        return conditions.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
