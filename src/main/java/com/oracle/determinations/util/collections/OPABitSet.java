package com.oracle.determinations.util.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A bit set is a set of elements that are indexed by a switch. These
 * elements are not stored, but they represent a set, where only the members
 * of the set are mentioned by their maintained indices.
 */
public final class OPABitSet
  implements Serializable
{
  /**
   * Bit i lives in byte i >> 3 at position i & 7, so index 13 is bit 5 of byte 1.
   */
  private final byte[] m_Bits;
  private final int m_Size;
  /**
   * Count of set bits, kept in step by set, unset, clear and fill. It is transient, so readObject
   * recounts it after deserialization.
   */
  private transient int m_NumSet;

  private static final long serialVersionUID = 7537064051102194805L;

  /**
   * Compute the byte offset into the array of bytes that holds
   * the bit at a given bit index.
   */ 
  private static int offset(int lineNumber)
  {
    return (lineNumber >> 3);
  }

  /**
   * Create a mask selecting the bit at a given bit index
   * within its byte.
   */
  private static byte mask(int lineNumber)
  {
    return (byte)(1 << (lineNumber & 7));
  }

  /**
   * Construct a bit set to represent an array of bits
   * whose range spans from 0 to <i>size</i>. Initially, all
   * bits in the set are clear.
   * @param size the number of bits
   */
  public OPABitSet(int size)
  {
    m_Size = size;
    // One byte more than size / 8 strictly needs: size 16 gets 3 bytes and size 10 gets 2. Bits at
    // or above size are never set, because every setter rejects those indices.
    m_Bits = new byte[(size >> 3) + 1];
    m_NumSet = 0;
  }

  /**
   * Check to see if a bit is set at a given bit index.
   * @param index the bit index to check for set
   * @return true if set, false otherwise
   */
  public boolean get(int index)
  {
    if (index < 0 || index >= m_Size)
    {
      throw new IndexOutOfBoundsException("Index cannot be interpreted in bit set: " + index);
    }

    return ((m_Bits[offset(index)] & mask(index)) != 0);
  }

  /**
   * Set a bit at a given bit index.
   * @param index the bit index to set
   */
  public void set(int index)
  {
    if (index < 0 || index >= m_Size)
    {
      throw new IndexOutOfBoundsException("Index cannot be interpreted in bit set: " + index);
    }
    // The counter moves only when the bit actually flips, so setting an already set bit leaves the
    // count unchanged.
    if ((m_Bits[offset(index)] & mask(index)) == 0)
    {
      m_Bits[offset(index)] |= mask(index);
      m_NumSet++;
    }
  }

  /**
   * Set a bit at a given bit index, unless the value
   * is false, in which case clear the bit.
   * @param index the bit index to set or clear
   * @param value true if set, false if cleared
   */
  public void setValue(int index, boolean value)
  {
    if (value)
      set(index);
    else
      unset(index);
  }

  /**
   * Clear a bit at a given bit index.
   * @param index the bit index to clear
   */
  public void unset(int index)
  {
    if (index < 0 || index >= m_Size)
    {
      throw new IndexOutOfBoundsException("Index cannot be interpreted in bit set: " + index);
    }
    // As in set, only a real change lowers the count.
    if ((m_Bits[offset(index)] & mask(index)) != 0)
    {
      m_Bits[offset(index)] &= ~mask(index);
      m_NumSet--;
    }
  }

  /**
   * Clear all bits in the bit set, leaving all of them cleared.
   */
  public void clear()
  {
    // With a zero count no bit can be set, so the byte sweep is skipped.
    if (m_NumSet > 0)
    {
      for (int i = 0; i < m_Bits.length; i++)
        m_Bits[i] = 0;
      m_NumSet = 0;
    }
  }

  /**
   * Set all bits in the bit set, setting them all set.
   */
  public void fill()
  {
    for (int i = 0; i < m_Bits.length - 1; i++)
      m_Bits[i] = (byte)0xff;
    // Only the low size & 7 bits of the last byte are valid: size 10 gives remainder 2 and mask
    // 0x03. When size is a multiple of 8 the last byte is the spare one and stays 0.
    int remainder = m_Size & 7;
    int bitmask = (1 << remainder) - 1;
    m_Bits[m_Bits.length - 1] = (byte)bitmask;
    m_NumSet = m_Size;
  }

  /**
   * Check to see if no bits are set in the bit set.
   * @return true if no bit is set, false otw
   */
  public boolean isEmpty()
  {
    return (m_NumSet == 0);
  }

  /**
   * Get the size of the underlying data representation of this bit set.
   * This not the same as the number of bits that remain set, but rather
   * the number of bits the set was constructed with.
   * @return the size of the bits supported by the bit set
   */
  public int size()
  {
    return m_Size;
  }

  /**
   * Construct an iterator that will return the indices that are
   * currently set in this bit set to the user.
   * @return a bit-iterator over the set bits
   */
  public BitIterator iterator()
  {
    return new BitIterator(this);
  }
  
  public int count()
  {
    return m_NumSet;
  }

  /**
   * Serialization hook to handle de-serialization of this
   * bit set.
   */
  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    stream.defaultReadObject();

    int count = 0;
    int i = 0;

    // count bits, skipping whole bytes that are zero
    //
    searchLoop:
    while (i < m_Size)
    {
      // i is always a multiple of 8 here, because it starts at 0 and moves in steps of 8, so i >>
      // 3 walks the bytes in order.
      if (m_Bits[i >> 3] == 0)
      {
        // skip empty byte
        //
        i += 8;
        continue searchLoop;
      }
      // Counting all 8 bits of a byte is fine because bits past size are never set.
      for (int j = 0; j < 8; j++, i++)
      {
        if ((m_Bits[offset(i)] & mask(i)) != 0)
          count++;
      }
    }
    m_NumSet = count;
  }

  /**
   * A bit iterator allows a user to iterate the bits in a bit set
   * in the index order. A call to next() by a user will return the
   * index of the bit to a caller. Using the iterator, a user may
   * also safely remove bits from the set owning the iterator.
   *
   */
  public static final class BitIterator
    implements Iterator
  {
    /**
     * Starts at -1 so the first getNextIndex begins at bit 0.
     */
    private int index = -1;
    /**
     * The index most recently returned by next or nextIndex, or -1 if none yet.
     */
    private int lastIndex = -1;
    /**
     * True when index already holds a lookahead result that next has not yet consumed. This lets
     * repeated hasNext calls return the same answer without advancing.
     */
    private boolean nextFound;
    private final OPABitSet bitSet;

    /**
     * Compute the byte offset into a bit set that holds
     * the bit at a given bit index.
     */ 
    private static int offset(int lineNumber)
    {
      return (lineNumber >> 3);
    }

    /**
     * Create a mask selecting the bit at a given bit index
     * within its byte.
     */
    private static byte mask(int lineNumber)
    {
      return (byte)(1 << (lineNumber & 7));
    }

    /**
     * Construct a bit index iterator. Upon subsequent
     * use, this iterator may be used to iterate over all the
     * bits in a bit set individually. If a value
     * is set at a given bit index, the iterator of such a value
     * may be obtained. In addition, such a value may be removed
     * from the yielding set using this iterator.
     * @see #next
     * @see #remove
     * @param bitSet the bit set to iterate over
     */
    public BitIterator(OPABitSet bitSet)
    {
      this.bitSet = bitSet;
    }

    public boolean hasNext()
    {
      if (!nextFound)
      {
        nextFound = true;
        return getNextIndex();
      }
      // A lookahead that found nothing leaves index at or beyond size.
      return (index < bitSet.m_Size);
    }

    public Object next()
    {
      boolean found;

      if (!nextFound)
        found = getNextIndex();
      else
        found = (index < bitSet.m_Size);
      if (!found)
        throw new NoSuchElementException("Bit set exhausted, size is " + bitSet.m_Size);
      nextFound = false;
      lastIndex = index;
      return new Integer(index);
    }

    /**
     * Retrieves the index of the next set bit as a primitive int,
     * as opposed to the boxed value returned by next().
     * @return an integer index
     */
    public int nextIndex()
    {
      boolean found;

      if (!nextFound)
        found = getNextIndex();
      else
        found = (index < bitSet.m_Size);
      if (!found)
        throw new NoSuchElementException("Bit set exhausted, size is " + bitSet.m_Size);
      nextFound = false;
      lastIndex = index;
      return index;
    }

    /**
     * Removes the current value at the index returned by next from
     * the bit set that contains that index. 
     */
    public void remove()
    {
      // This only clears the bit. The scan reads the live bytes, so later iteration simply sees
      // the bit as unset.
      if (lastIndex < 0 || lastIndex >= bitSet.m_Size)
        throw new IllegalStateException("Iterator is not in a valid location");
      bitSet.unset(lastIndex);
    }

    /**
     * Increments the index of this bit iterator by skipping over
     * any cleared bits that are encountered along the way.
     * @return true if a next index has been computed, false otw
     */
    private boolean getNextIndex()
    {
      // The pre-increment moves off the bit last returned.
      if (++index < bitSet.m_Size)
      {
        // advance the bit index to the next set bit,
        // skipping whole bytes that are zero.
        //
        searchLoop:
        while (index < bitSet.m_Size)
        {
          if (bitSet.m_Bits[index >> 3] == 0)
          {
            // skip empty byte
            //
            index = (index & 0xFFFFFFF8) + 8;
            continue searchLoop;
          }
          int j = index & 7;
          // Scans the rest of the current byte. Falling out of the loop leaves index on the next
          // byte boundary.
          while (j < 8)
          {
            if ((bitSet.m_Bits[offset(index)] & mask(index)) != 0)
              return true;
            j++; index++;
          }
        }
      }
      return false;
    }
  }
}
