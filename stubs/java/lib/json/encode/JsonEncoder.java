// Stand-in for lib.json.encode, written for this project: the JSON writer, on json-simple.
package lib.json.encode;

import org.json.simple.JSONValue;

public class JsonEncoder {

    /** Writes the value (map, list, string, number, boolean or null) as JSON text. */
    public static String encode(Object value) {
        return JSONValue.toJSONString(value);
    }
}
