// Stand-in for the logger library com.tobit.utilities.logger (not served by any registry):
// key/value details attached to a log line.
package com.tobit.utilities.logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogData {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public LogData add(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public LogData addOrUpdate(String key, Object value) {
        return add(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
