package com.oracle.determinations.engine.util;

/**
 * This stack does <i>not</i> extend the Vector class
 * even though it is implemented using an Object array.  This is
 * done so a minimal number of methods are visible to clients.
 */
public final class HaleyStack
{
  /**
   * Slots from m_Size upward are always null, so popped or cleared items are not kept reachable by
   * the array.
   */
  private Object[] m_Items;
  private int m_Size;

  private static final int INITIAL_CAPACITY = 10;

  /**
   * Create an empty stack with an initial capacity of 10.
   */
  public HaleyStack()
  {
    m_Items = new Object[INITIAL_CAPACITY];
    m_Size = 0;
  }

  /**
   * Construct an empty stack with a given initial capacity.
   * @param initCapacity the initial capacity, must not be negative
   */
  public HaleyStack(int initCapacity)
  {
    if (initCapacity < 0)
    {
      throw new IllegalArgumentException("Initial capacity of a stack cannot be negative");
    }
    // A zero capacity is allowed; push grows the array on first use.
    m_Items = new Object[initCapacity];
    m_Size = 0;
  }

  /**
   * Clear the items from the stack.  Note that the
   * capacity of the stack remains the same after this call.
   */
  public void clear()
  {
    if (m_Size > 0)
    {
      // Clears the references so the items can be collected; the array keeps its length.
      for (int i = 0; i < m_Size; i++)
      {
        m_Items[i] = null;
      }
      m_Size = 0;
    }
  }

  /**
   * Check to see if a given item exists within the stack. Does a
   * linear scan of elements in the stack and uses the equals() method
   * for comparisons.
   * @param o the object to check for containment within the stack
   * @return true if the given object exists in the stack
   */
  public boolean contains(Object o)
  {
    // Null is matched by identity, since calling equals on null would throw.
    if (o == null)
    {
      for (int i = 0; i < m_Size; i++)
      {
        if (m_Items[i] == null)
        {
          return true;
        }
      }
    }
    else
    {
      for (int i = 0; i < m_Size; i++)
      {
        if (o.equals(m_Items[i]))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Check to see if the stack is empty.
   * @return true if the stack is empty
   */
  public boolean isEmpty()
  {
    return (m_Size == 0);
  }

  /**
   * Push an object onto the top of the stack.
   * @param iten item to push onto the stack
   */
  public void push(Object iten)
  {
    if (m_Items.length <= m_Size)
    {
      // Grows by half plus one, so 10 becomes 16. The +1 makes a zero-length array, from
      // trimToSize or a 0 capacity, grow to 1.
      int newLength = (int)(m_Size * 1.5) + 1;
      Object[] newItems = new Object[newLength];

      System.arraycopy(m_Items, 0, newItems, 0, m_Size);
      m_Items = newItems;
    }
    m_Items[m_Size] = iten;
    m_Size++;
  }

  /**
   * Pop an object from the top of the stack. If no objects are in the
   * stack, an IllegalStateException is thrown.
   * @return the object that was removed by the pop
   * @throws IllegalStateException
   */
  public Object pop()
  {
    if (m_Size <= 0)
    {
      throw new IllegalStateException("Cannot pop an item from an empty stack");
    }
    m_Size--;
    Object result = m_Items[m_Size];
    // Drops the reference so the popped object can be collected.
    m_Items[m_Size] = null;
    return result;
  }

  /**
   * Peek at the top of the stack.
   * @return the object on the TOS
   * @throws IllegalStateException
   */
  public Object peek()
  {
    if (m_Size <= 0)
    {
      throw new IllegalStateException("Cannot peek an item from an empty stack");
    }
    return m_Items[m_Size - 1];
  }

  /**
   * Return the number of objects on the stack.
   * @return number of elements on the stack
   */
  public int size()
  {
    return m_Size;
  }

  /**
   * Trim the capacity of this stack to be the stack's current size.
   * An application can use this operation to minimize the storage of
   * a stack instance.
   */
  public void trimToSize()
  {
    // After trimming, the next push always reallocates.
    if (m_Items.length > m_Size)
    {
      Object[] newItems = new Object[m_Size];

      if (m_Size > 0)
      {
        System.arraycopy(m_Items, 0, newItems, 0, m_Size);
      }
      m_Items = newItems;
    }
  }

  /**
   * Return string value of this collection.
   * @return string of comma-separated items
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("[ ");
    for (int i = 0; i < m_Size; i++)
    {
      if (i > 0)
      {
        buffer.append(", ");
      }
      buffer.append(m_Items[i]);
    }
    buffer.append(" ]");
    return buffer.toString();
  }
}
