/*
 * Holds a time of day to the whole second, with hour 0-23 and minute and second 0-59. The
 * constructor rejects anything outside those ranges and caches the count of seconds since
 * midnight. Comparison, equality and hashing all use that one int. The cached count is transient
 * and is rebuilt from the three fields when an object is deserialized. parse and toString read and
 * write the colon-separated form.
 */
package com.oracle.determinations.util.datetime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class TimeOfDay
    implements Serializable, Comparable 
{

  private final int m_Hour;

  private final int m_Minute;

  private final int m_Second;

  /**
   * Not serialized; readObject recomputes it, so it must always be derived from the three fields
   * above.
   */
  private transient int m_SecondsAfterMidnight;

  private static final long serialVersionUID = 6132881567616331532L;

  public TimeOfDay( int hour, int minute, int second ) {
    if( hour < 0 || hour > 23 )
      throw new IllegalArgumentException( "Invalid hour specified for a time of day." );
    
    if( minute < 0 || minute > 59 )
      throw new IllegalArgumentException( "Invalid minute specified for a time of day." );
    
    if( second < 0 || second > 59 )
      throw new IllegalArgumentException( "Invalid second specified for a time of day." );
    
    m_Hour = hour;
    m_Minute = minute;
    m_Second = second;
    
    // For example, 13:05:09 gives (13*60+5)*60+9 = 47109; valid times give 0 to 86399.
    m_SecondsAfterMidnight = ( hour * 60 + minute ) * 60 + second;
  }

  public int getHour() {
    return m_Hour;
  }

  public int getMinute() {
    return m_Minute;
  }

  public int getSecond() {
    return m_Second;
  }

  /**
   * Times of day are held to the second, so this is always 0.
   */
  public int getMillisecond() {
    return 0;
  }

  public int getSecondsAfterMidnight() {
    return m_SecondsAfterMidnight;
  }
  
  /**
   * Reads "hh:mm:ss" (empty fields between colons are skipped, fields after the third ignored).
   * A malformed number gives NumberFormatException, an IllegalArgumentException.
   */
  public static TimeOfDay parse(String text) throws IllegalArgumentException {
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer( text, ":" );
    int[] fields = new int[3];
    int n = 0;
    while( n < 3 && tokenizer.hasMoreTokens() )
      fields[n++] = Integer.parseInt( tokenizer.nextToken() );
    // "12:30" yields only two fields, so n stays 2 and the text is rejected.
    if( n < 3 )
      throw new IllegalArgumentException( "Expect time format hh:mm:ss" );
    return new TimeOfDay( fields[0], fields[1], fields[2] );
  }

  /**
   * "hh:mm:ss", each field two digits.
   */
  public String toString() {
    return twoDigits( m_Hour ) + ':' + twoDigits( m_Minute ) + ':' + twoDigits( m_Second );
  }

  private static String twoDigits( int value ) {
    // toString passes only values 0-59, so one leading zero is enough: 7 becomes "07".
    return value < 10 ? "0" + value : Integer.toString( value );
  }
  
  public int compareTo(Object that) {
    if( that instanceof TimeOfDay ) {
      final TimeOfDay thatTimeOfDay = (TimeOfDay)that;
      
      // Comparing the cached counts orders times by hour, then minute, then second.
      if( m_SecondsAfterMidnight < thatTimeOfDay.m_SecondsAfterMidnight )
        return -1;
      else if( m_SecondsAfterMidnight > thatTimeOfDay.m_SecondsAfterMidnight )
        return 1;
      else
        return 0;
    }
    else
      throw new ClassCastException("Cannot compare a TimeOfDay to a different type of Object.");
  }
  
  public boolean equals(Object that) {
    if( that instanceof TimeOfDay ) {
      final TimeOfDay thatTimeOfDay = (TimeOfDay)that;
      return m_SecondsAfterMidnight == thatTimeOfDay.m_SecondsAfterMidnight;
    }
    return false;
  }
  
  public int hashCode() {
    return m_SecondsAfterMidnight;
  }
  
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // Without this, the transient field would read 0 after deserialization, and every restored
    // time would compare and hash like midnight.
    m_SecondsAfterMidnight = ( m_Hour * 60 + m_Minute ) * 60 + m_Second;
  }

}
