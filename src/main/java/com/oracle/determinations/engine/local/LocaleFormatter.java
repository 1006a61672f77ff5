/*
 * Turns engine values into display strings for one locale. Null and uncertain values become
 * localized words, and temporal values are expanded into a braced list of dated changes. Other
 * values are dispatched by bits of the type code to text, boolean, date, date-time, time-of-day,
 * currency or plain number formatting. Format objects are built once per locale in a shared static
 * cache, and each call works on a clone, so instances for the same locale share the prototypes but
 * never a mutable format. LocalizedText supplies every word that is not produced by a java.text
 * format.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DeterminationsEngineTimeOfDay;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.LocalizedText;
import com.oracle.determinations.engine.TrivialFormatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.TemporalValue;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class LocaleFormatter implements Formatter {
    private static final long serialVersionUID = 8170442828709684480L;

    /**
     * Cache of prototypes keyed by Locale.toString(), shared across all instances and guarded by
     * synchronizing on the map itself.
     */
    private static final Map m_FormattersLookup = new HashMap();

    private static class FormatterPrototypes {
        private final Locale locale;

        private final DateFormat dateFormat;
        private final DateFormat dateTimeFormat;
        private final DateFormat dateTimeFormatShort;
        private final DateFormat timeFormat;
        private final DateFormat timeFormatShort;

        private final NumberFormat numberFormat;
        private final NumberFormat currencyFormat;

        public FormatterPrototypes(Locale l) {
            locale = l;

            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.LONG, locale);
            dateTimeFormatShort = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT, locale);
            timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, locale);
            timeFormatShort = DateFormat.getTimeInstance(DateFormat.SHORT,
                    locale);

            numberFormat = NumberFormat.getInstance(locale);
            currencyFormat = NumberFormat.getCurrencyInstance(locale);
        }

        public Locale getLocale() {
            return locale;
        }

        /**
         * Each getter returns a clone because java.text formats carry mutable state, so a caller
         * can use the copy freely without touching the cached prototype.
         */
        public DateFormat getDateFormat() {
            return (DateFormat) dateFormat.clone();
        }

        public DateFormat getDateTimeFormat() {
            return (DateFormat) dateTimeFormat.clone();
        }

        public DateFormat getDateTimeFormatShort() {
            return (DateFormat) dateTimeFormatShort.clone();
        }

        public DateFormat getTimeFormat() {
            return (DateFormat) timeFormat.clone();
        }

        public DateFormat getTimeFormatShort() {
            return (DateFormat) timeFormatShort.clone();
        }

        public NumberFormat getNumberFormat() {
            return (NumberFormat) numberFormat.clone();
        }

        public NumberFormat getCurrencyFormat() {
            return (NumberFormat) currencyFormat.clone();
        }

    }

    private static FormatterPrototypes getPrototypes(Locale l) {
        FormatterPrototypes fp;
        // Lookup and insertion happen under one lock, so two threads asking for a new locale build
        // and store only one prototype set.
        synchronized (m_FormattersLookup) {
            fp = (FormatterPrototypes) m_FormattersLookup.get(l.toString());
            if (fp == null) {
                m_FormattersLookup.put(l.toString(), fp = new FormatterPrototypes(l));
            }
        }
        return fp;
    }

    private final FormatterPrototypes m_formatterPrototypes;
    private final LocalizedText m_Text;

    LocaleFormatter(Locale l, LocalizedText text) {
        m_formatterPrototypes = getPrototypes(l);
        m_Text = text;
    }

    public void initialize(Map properties) {
    }

    public boolean canFormatTemporal() {
        return true;
    }

    public boolean canFormatType(byte type) {
        return true;
    }

    public String getFormattedValue(byte type, Object value, Attribute attr) {
        if (value == null) {
            return m_Text.getUnknown(type);
        } else if (value == Uncertain.INSTANCE) {
            return m_Text.getUncertain(type);
        }

        if (value instanceof TemporalValue) {
            return formatTemporalValue((TemporalValue) value, attr);
        }

        // Bits are tested in a fixed order and the first match wins, so a type with both the text
        // and boolean bits set is formatted as text. Anything that matches none of these branches
        // falls through to number formatting.
        if ((type & 2) != 0) { // text
            // Gender attributes show the stored keywords male and female as localized words, and
            // any other text is returned unchanged.
            if (attr != null  &&  attr.isGenderAttribute()) {
                // Reserved keywords.
                if (value.toString().equals("male")) {
                    return m_Text.getMale();
                } else if (value.toString().equals("female")) {
                    return m_Text.getFemale();
                }
            }
            
            return value.toString();
        } else if ((type & 1) != 0) { // boolean
            if (((Boolean) value).booleanValue()) {
                return m_Text.getTrue();
            } else {
                return m_Text.getFalse();
            }
        } else if ((type & 0x10) != 0) { // date
            return m_formatterPrototypes.getDateFormat().format(value);
        } else if ((type & 0x40) != 0) { // date-time
            // Without an attribute, or when the attribute displays seconds, the long time form is
            // used; only an attribute that hides seconds gets the short form.
            if (attr != null && !attr.isDisplaySeconds()) {
                return m_formatterPrototypes.getDateTimeFormatShort().format(
                        value);
            } else {
                return m_formatterPrototypes.getDateTimeFormat().format(value);
            }
        } else if ((type & ~0x7f) != 0) { // time of day
            DeterminationsEngineTimeOfDay timeValue = (DeterminationsEngineTimeOfDay) value;
            // The calendar starts at the current date and time, and only hour, minute, second and
            // millisecond are overwritten; the time-only formats ignore the date part.
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, timeValue.getHour());
            cal.set(Calendar.MINUTE, timeValue.getMinute());
            cal.set(Calendar.SECOND, timeValue.getSecond());
            cal.set(Calendar.MILLISECOND, 0);

            if (attr != null && !attr.isDisplaySeconds()) {
                return m_formatterPrototypes.getTimeFormatShort().format(
                        cal.getTime());
            } else {
                return m_formatterPrototypes.getTimeFormat().format(cal.getTime());
            }
        }

        final Number num = (Number) value;
        if ((type & 8) != 0) { // currency
            return m_formatterPrototypes.getCurrencyFormat().format(num);
        }
        // Currency is checked first, so it wins over the unformatted setting; an attribute marked
        // unformatted delegates to TrivialFormatter instead of the locale number format.
        if (attr != null && attr.isDisplayUnformatted()) {
        	return TrivialFormatter.getUnformattedValue(type, value, attr);
        }
        return m_formatterPrototypes.getNumberFormat().format(num);
    }

    /**
     * Produces a braced list: the value from valueAtDate(null) comes first, then each change point
     * as "value from date". For example, 5 changing to 7 at date D prints {5, 7 from D}, with D in
     * this locale's short date form. attr must be non-null because its value type drives the
     * formatting of every element. Each element goes through getFormattedValue, so unknown or
     * uncertain entries show their localized words.
     */
    private String formatTemporalValue(final TemporalValue tv, final Attribute attr) {
        StringBuffer v = new StringBuffer();
        v.append('{');
        v
                .append(getFormattedValue(attr.getValueType(), tv
                        .valueAtDate(null), attr));
        if (tv.size() > 1) {
            final DateFormat format = m_formatterPrototypes.getDateFormat();
            for (int idx = 1; idx < tv.size(); idx++) {
                final String changePointDate = format.format(tv.getDate(idx)
                        .toEngineDate());
                final String value = getFormattedValue(attr.getValueType(), tv
                        .getValue(idx), attr);
                v.append(", ");
                v.append(value);
                v.append(" from ");
                v.append(changePointDate);
            }
        }
        v.append('}');
        return v.toString();
    }
}
