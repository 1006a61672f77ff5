package com.oracle.determinations.batch.dataset.parser;

import java.util.Map;
import java.util.TimeZone;

import com.oracle.determinations.batch.dataset.DataType;

/**
 * The default formatters, with those that the configuration sets for a data type (such as a
 * boolean-format element) in their place.
 */
public class ConfigurableDataSourceFormatter extends DefaultDataSourceFormatter {

    public ConfigurableDataSourceFormatter(Map<DataType, ValueFormatter> formatters, TimeZone timeZone) {
        super(timeZone);
        for (Map.Entry<DataType, ValueFormatter> entry : formatters.entrySet()) {
            setValueFormatter(entry.getKey(), entry.getValue());
        }
    }
}
