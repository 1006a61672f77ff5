/*
 * Turns engine values into display text for one locale, using default patterns that initialize can
 * replace from a property map. getFormattedValue is the entry point. It maps null and the
 * uncertain marker to configurable words and sends temporal values to formatTemporalValue, which
 * calls back into getFormattedValue for each piece. Other values go to a boolean, date, date-time,
 * time or number formatter chosen from the type bits. The currency and number scales cached beside
 * their DecimalFormats must be refreshed whenever a pattern changes, which initialize and
 * readObject both do.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.BooleanFormat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class HaleyFormatter
        implements Formatter, Serializable {

    private final BooleanFormat m_BooleanFormatter;
    private final DecimalFormat m_CurrencyFormatter;
    /**
     * Maximum fraction digits of m_CurrencyFormatter, cached so getFormattedValue can round before
     * formatting. It is transient, so readObject recomputes it instead of reading it from the
     * stream.
     */
    private transient int m_CurrencyScale;
    private final DecimalFormat m_NumberFormatter;
    private transient int m_NumberScale;
    private final SimpleDateFormat m_DateFormatter;
    private final SimpleDateFormat m_DateTimeFormatter;
    private final SimpleDateFormat m_TimeFormatter;
    private final Locale m_Locale;
    private String m_UnknownValue;
    private String m_UncertainValue;


    /**
     * Create a new <code>HaleyFormatter</code> instance to format for the
     * default locale.
     */
    public HaleyFormatter() {
        this(Locale.getDefault());
    }

    /**
     * Create a new <code>HaleyFormatter</code> instance to format for the
     * specified locale.
     * @param locale The locale to format for.
     */
    public HaleyFormatter(final Locale locale) {

        m_Locale = locale;
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);

        // These default boolean words are replaced when initialize receives a "statement"
        // property.
        m_BooleanFormatter = new BooleanFormat("true", "false");
        m_CurrencyFormatter = new DecimalFormat("\u00A4###,###,###,##0.00#############", dfs);
        m_CurrencyScale = m_CurrencyFormatter.getMaximumFractionDigits();
        m_NumberFormatter = new DecimalFormat("###,###,###,##0.###############", dfs);
        m_NumberScale = m_NumberFormatter.getMaximumFractionDigits();
        m_DateFormatter = new SimpleDateFormat("d MMM yyyy", locale);
        m_DateTimeFormatter = new SimpleDateFormat("d MMM yyyy HH:mm:ss", locale);
        m_TimeFormatter = new SimpleDateFormat("HH:mm:ss", locale);
        m_UnknownValue = "unknown";
        m_UncertainValue = "uncertain";

    }


    /**
     * Only keys present in the map change a setting; absent keys keep the constructor defaults or
     * the values from an earlier initialize call. Values are cast to String, so each present key
     * must map to a String.
     */
    public void initialize(final Map properties) {
        String value;

        value = (String) properties.get("unknown");
        if( value != null ) {
            m_UnknownValue = value;
        }

        value = (String) properties.get("uncertain");
        if( value != null ) {
            m_UncertainValue = value;
        }

        value = (String) properties.get("statement");
        if( value != null ) {
            int semi = value.indexOf(';');

            // The split is at the first semicolon, and semi > 0 ignores a value with no semicolon
            // or one that starts with it. Example: "yes;no" gives true "yes" and false "no";
            // "a;b;c" gives true "a" and false "b;c".
            if( semi > 0 ) {

                String trueValue  = value.substring(0, semi);
                String falseValue = value.substring(semi + 1);

                m_BooleanFormatter.setTrueValue(trueValue);
                m_BooleanFormatter.setFalseValue(falseValue);

            }  //if

        }

        value = (String) properties.get("money");
        if( value != null ) {
            m_CurrencyFormatter.applyPattern(value);
            // The scale is re-read after applyPattern because rounding in getFormattedValue
            // depends on the new pattern's maximum fraction digits.
            m_CurrencyScale = m_CurrencyFormatter.getMaximumFractionDigits();
        }

        value = (String) properties.get("number");
        if( value != null ) {
            m_NumberFormatter.applyPattern(value);
            m_NumberScale = m_NumberFormatter.getMaximumFractionDigits();
        }

        value = (String) properties.get("date");
        if( value != null ) {
            m_DateFormatter.applyPattern(value);
        }

        value = (String) properties.get("datetime");
        if( value != null ) {
            m_DateTimeFormatter.applyPattern(value);
        }

    }  //initialize


    public Locale getLocale() {
        return m_Locale;
    }

    /**
     * We can format all types in this implementation.
     */
    public final boolean canFormatType(final byte type) {
        // Returns true for every type byte, in line with getFormattedValue, which treats any type
        // not matched earlier as a number.
        return true;
    }

    /**
     * We can format temporal semantic types.
     */
    public boolean canFormatTemporal() {
        return true;
    }

    /**
     * Formats the specified value of the specified type.
     *
     * @param value The value to format.  This may be one of the <code>UNKNOWN</code>,
     * <code>UNCERTAIN</code>, or any other valid engine value.  You should
     * handle all cases.
     * @param type The type of the property.
     * @param attr the attribute to which this value is assigned.
     *
     * @return A textual representation of the specified value.
     */
    public String getFormattedValue(final byte type, final Object value,
                                    final Attribute attr) {
        // Null and the Uncertain singleton (compared by identity) are checked before the type, so
        // they print the configured words whatever the attribute type is.
        if (value == null) {
            return m_UnknownValue;
        }
        if (value == Uncertain.INSTANCE) {
            return m_UncertainValue;
        }
        // Temporal values are expanded before the type tests. attr must be non-null here because
        // formatTemporalValue reads its value type.
        if( value instanceof TemporalValue ) {
            return formatTemporalValue( (TemporalValue) value, attr );
        }

        // Type bits are tested in this order and the first set bit wins, so a type carrying TEXT
        // plus another bit formats as text. A value whose type matches none of the five bits is
        // cast to Number.
        if( (type & AttributeType.TEXT) != 0 ) {

            return value.toString();

        } else if( (type & AttributeType.BOOLEAN) != 0 ) {

            return m_BooleanFormatter.format(value);

        } else if( (type & AttributeType.DATE) != 0 ) {

            return m_DateFormatter.format(value);

        } else if( (type & AttributeType.DATETIME) != 0 ) {

            return m_DateTimeFormatter.format(value);

        } else if( (type & AttributeType.TIME_OF_DAY) != 0 ) {

            final TimeOfDay timeValue =
              (TimeOfDay) value;

            // The calendar starts at the current instant in the time formatter's zone. Only its
            // hour, minute and second are overwritten and its milliseconds cleared; the date part
            // never reaches the HH:mm:ss output.
            final Calendar cal =
              new GregorianCalendar(m_TimeFormatter.getCalendar().getTimeZone());
            cal.set(Calendar.HOUR_OF_DAY, timeValue.getHour());
            cal.set(Calendar.MINUTE, timeValue.getMinute());
            cal.set(Calendar.SECOND, timeValue.getSecond());
            cal.set(Calendar.MILLISECOND, 0);
            return m_TimeFormatter.format(cal.getTime());

        } else {

            final Number num = (Number) value;
            // new BigDecimal(double) holds the exact binary value, whose scale is often far larger
            // than the digits shown. Example: with a money pattern "#,##0.00" the scale is 2, so
            // 12.3456 is rounded half up to 12.35 and printed as "12.35". A whole number such as
            // 5.0 has scale 0 and skips rounding.
            BigDecimal bd = new BigDecimal(num.doubleValue());

            if( (type & AttributeType.CURRENCY) != 0 ) {

                if( bd.scale() > 0 && bd.scale() > m_CurrencyScale ) {
                    bd = bd.setScale(m_CurrencyScale, BigDecimal.ROUND_HALF_UP);
                }

                return m_CurrencyFormatter.format(bd);

            } else {

                if( bd.scale() > 0 && bd.scale() > m_NumberScale ) {
                    bd = bd.setScale(m_NumberScale, BigDecimal.ROUND_HALF_UP);
                }

                return m_NumberFormatter.format(bd);

            }  //if

        }  //else

    }  //getFormattedValue

    public String toString() {
        final StringBuffer buf = new StringBuffer( 150 );

        buf.append( "HaleyFormatter { " );
        buf.append( "m_BooleanFormatter = ").append( m_BooleanFormatter );
        buf.append( ", m_CurrencyFormatter = ").append( m_CurrencyFormatter );
        buf.append( ", m_NumberFormatter = ").append( m_NumberFormatter );
        buf.append( ", m_DateFormatter = ").append( m_DateFormatter );
        buf.append( ", m_DateTimeFormatter = ").append( m_DateTimeFormatter );
        buf.append( ", m_UnknownValue = ").append( m_UnknownValue );
        buf.append( ", m_UncertainValue = ").append( m_UncertainValue );
        buf.append( " }" );

        return buf.toString();
    }  //toString

    /**
     * Without the recalculation below, the transient scales would be 0 after deserialization.
     * Every fractional value would then be rounded to a whole number, so 12.3456 would print as
     * 12.
     */
    private void readObject( final ObjectInputStream stream )
      throws IOException, ClassNotFoundException {

        stream.defaultReadObject();

        // Re-calculate our scale parameters according to the decimal formatters
        // that we deserialized.
        m_CurrencyScale = m_CurrencyFormatter.getMaximumFractionDigits();
        m_NumberScale = m_NumberFormatter.getMaximumFractionDigits();

    }  //readObject


    /**
     * Builds "{v0, v1 from d1, v2 from d2, ...}". The first entry is the value returned for a null
     * date and has no date label. Each change point from index 1 onward adds its value and its
     * date, formatted with the date pattern. Each value goes back through getFormattedValue with
     * the attribute's value type, so an unknown or uncertain segment prints the configured word.
     */
    private String formatTemporalValue( final TemporalValue tv,
                                        final Attribute attr ) {

        final StringBuffer v = new StringBuffer();
        v.append( '{' );
        v.append( getFormattedValue(attr.getValueType(),
                                    tv.valueAtDate(null),
                                    attr) );

        for( int idx = 1; idx < tv.size(); ++idx ) {
            final String changePointDate =
              m_DateFormatter.format( tv.getDate( idx ).toEngineDate() );
            final String value =
              getFormattedValue(attr.getValueType(),
                                tv.getValue(idx),
                                attr);

            v.append( ", " )
             .append( value )
             .append( " from " )
             .append( changePointDate );
        }  //for

        v.append( '}' );
        return v.toString();
    }  //formatTemporalValue


    private static final long serialVersionUID = 6094223900668634483L;

}  //HaleyFormatter
