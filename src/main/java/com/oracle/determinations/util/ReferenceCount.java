package com.oracle.determinations.util;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Implementation of data type used to record the number of times certain data elements appear
 * in a given set, and can subsequently return that set in the form a Huffman code list.  The data
 * elements are considered according to their reference, so two elements that are equal but having
 * different references will be counted separately.
 */
public final class ReferenceCount
    extends AbstractCollection
{

    //------------------------------
    // CONSTANTS
    //------------------------------

    /** The default initial capacity of the reference count list */
    private static final int DEFAULT_INIT_CAPACITY = 10;


    //------------------------------
    // MEMBERS
    //------------------------------

    /** The current size of the recorded references */
    private int m_Size;
    
    /** The array of objects that have been counted for */
    private Object[] m_Object;
    
    /** The array of reference numbers */
    private short[] m_RefCount;

    /** Ordering comparator */
    private final HuffmanComparator m_Comparator;


    //------------------------------
    // CONSTRUCTORS
    //------------------------------

    /** Creates a new reference count list */
    public ReferenceCount ()
    {
        super();
        
        m_Object = new Object[DEFAULT_INIT_CAPACITY];
        m_RefCount = new short[DEFAULT_INIT_CAPACITY];
        m_Comparator = new HuffmanComparator(this);
    }

    /** Creates a new reference count list with the given initial capacity */
    public ReferenceCount ( int initialCapacity )
    {
        super();
        
        // Capacity 0 is allowed, and the first add grows it to 1.
        if ( initialCapacity<0 )
            throw new IllegalArgumentException("Initial capacity cannot be negative");
            
        m_Object = new Object[initialCapacity];
        m_RefCount = new short[initialCapacity];
        m_Comparator = new HuffmanComparator(this);
    }


    //------------------------------
    // PUBLIC METHODS (Collection)
    //------------------------------

    /** Adds the given element to the collection, incrementing the count */
    public boolean add ( Object o )
    {
        // locate object
        for ( int i=0; i<m_Size; i++ )
            if ( o==m_Object[i] )
            {
                // Matching is by reference, so an equal but distinct object gets its own entry. A
                // repeat add only bumps the count and still returns true.
                m_RefCount[i]++;
                return true;
            }

        // Grows by half plus one: capacity 10 becomes 16, then 25. Capacity 0 becomes 1.
        if ( m_Object.length<=m_Size )
        {
            // make list longer
            int newSize = (int)(m_Object.length*1.5)+1;
            Object[] newReference = new Object[newSize];
            short[] newCount = new short[newSize];
            System.arraycopy(m_Object,0,newReference,0,m_Object.length);
            System.arraycopy(m_RefCount,0,newCount,0,m_RefCount.length);
            m_Object = newReference;
            m_RefCount = newCount;
        }
            
        // New references go at the end, so indices follow first-insertion order.
        m_Object[m_Size] = o;
        m_RefCount[m_Size] = (short)1;
        m_Size++;
        
        return true;
    }

    /** @see java.util.Collection#contains(Object) */
    public boolean contains ( Object o )
    {
        for ( int i=0; i<m_Size; i++ )
            if ( o==m_Object[i] )
                return true;

        return false;
    }
    

    //------------------------------
    // PUBLIC METHODS (ReferenceCount)
    //------------------------------

    /** Returns the object at the given position in the collection */
    public Object get ( int i )
    {
        if ( i<0 || i>=m_Size )
            throw new IndexOutOfBoundsException("Index out of bounds for reference count: " + i);
            
        return m_Object[i];
    }
    
    /** Returns the index of the given object reference, or -1 if it cannot be found */
    public int getIndex ( Object o ) 
    {
        for ( int i=0; i<m_Size; i++ )
            if ( o==m_Object[i] )
                return i;
                
        return -1;
    }
    
    /** Returns the reference count for the object at the given position in the collection */
    public short getReferenceCount ( int i )
    {
        if ( i<0 || i>=m_Size )
            throw new IndexOutOfBoundsException("Index out of bounds for reference count: " + i);
            
        return m_RefCount[i];
    }
    
    /** 
     * Returns the reference count for the object that is the same reference 
     * to the given one, otherwise 0
     */
    public int getReferenceCount ( Object o )
    {
        for ( int i=0; i<m_Object.length; i++ )
            if ( o==m_Object[i] )
                return m_RefCount[i];
                
        return 0;
    }

    /** 
     * Creates a Huffman code list from this collection, which is an array
     * of indices which can be used to lookup objects from our array member.
     */
    public int[] huffmanCodedList ()
    {
        // the objects representing the index in our containers
        Object[] indexes = new Object[m_Size];
        // Sorts boxed indices rather than elements, so the result maps back through get(int) and
        // getReferenceCount(int).
        for ( int i=0; i<m_Size; i++ )
            indexes[i] = new Integer(i);
        
        // order by reference count
        Arrays.sort(indexes,m_Comparator);

        // convert to integer array
        int[] result = new int[m_Size];
        for ( int i=0; i<m_Size; i++ )
            result[i] = ((Number)indexes[i]).intValue();
        
        return result;
    }

    /** @see java.util.Collection#isEmpty() */
    public boolean isEmpty ()
    {
        return (m_Size==0);
    }
    
    /** @see java.util.Collection#iterator() */
    public Iterator iterator ()
    {
        return new ReferenceIterator(this);
    }
    
    /** @see java.util.Collection#clear() */
    public void clear ()
    {
        // Only used slots need clearing because unused ones are already null and zero. Capacity is
        // kept.
        for ( int i=0; i<m_Size; i++ )
        {
            m_Object[i] = null;
            m_RefCount[i] = (short)0;
        }
        
        m_Size = 0;
    }

    /** @see java.util.Collection#remove(Object) */
    public boolean remove ( Object o )
    {
        for ( int i=0; i<m_Size; i++ )
            if ( o==m_Object[i] )
            {
                // Removes one reference. The entry stays until its count reaches zero.
                remove(i);
                return true;
            }
            
        return false;
    }
    
    /** 
     * Decrements the reference count of the object at the given position in the collection,
     * removing it when no references remain, and returns the remaining reference count
     */
    private short remove ( int index )
    {
        if ( index<0 || index>=m_Size )
            throw new IndexOutOfBoundsException("Cannot remove object from given index " + index);

        m_RefCount[index]--;
        short references = m_RefCount[index];
        if ( references==0 )
        {
            m_Size--;
            // Shrinks to half capacity when fewer than half the slots remain in use and at least 5
            // entries are left. For example, capacity 16 with 7 left becomes 8, copied around the
            // removed index.
            if ( m_Size<m_Object.length>>1 && m_Size>=5 )
            {
                // reduce size
                int newSize = m_Object.length>>1;
                Object[] newReference = new Object[newSize];
                short[] newCount = new short[newSize];

                // copy front
                if ( index>0 ) 
                {
                    System.arraycopy(m_Object,0,newReference,0,index);
                    System.arraycopy(m_RefCount,0,newCount,0,index);
                }

                // copy rear
                if ( index<m_Size ) 
                {
                    // After the decrement, m_Size - index entries follow the removed one.
                    System.arraycopy(m_Object,index+1,newReference,index,m_Size-index);
                    System.arraycopy(m_RefCount,index+1,newCount,index,m_Size-index);
                }
                m_Object = newReference;
                m_RefCount = newCount;
            }
            else
            {
                // keep size and bring in row
                if ( index<m_Size )
                {
                    // Later entries shift down to keep insertion order, and the vacated last slot
                    // is then cleared so it no longer holds the reference.
                    System.arraycopy(m_Object,index+1,m_Object,index,m_Size-index);
                    System.arraycopy(m_RefCount,index+1,m_RefCount,index,m_Size-index);
                }

                // clear end pointers
                m_Object[m_Size] = null;
                m_RefCount[m_Size] = 0;
            }
        }
        
        // The count left after the decrement, which is 0 when the entry was dropped.
        return references;
    }

    /** @see java.util.Collection#size() */
    public int size ()
    {
        return m_Size;
    }
    
    /** @see java.util.Collection#toArray() */
    public Object[] toArray ()
    {
        Object[] result = new Object[m_Size];
        System.arraycopy(m_Object,0,result,0,m_Size);
        return result;
    }
    
    public String toString ()
    {
        // Output looks like [a {2}, b {1}].
        StringBuffer buffer = new StringBuffer(10*m_Size+2);
        buffer.append('[');
        for ( int i=0; i<m_Size; i++ )
        {
            buffer.append(m_Object[i]);
            buffer.append(" {");
            buffer.append(m_RefCount[i]);
            if ( i<(m_Size-1) ) buffer.append("}, "); else buffer.append('}');
        }
        buffer.append(']');
        
        return buffer.toString();
    }

    //------------------------------
    // INNER CLASSES
    //------------------------------

    /** Iterator for reference counters that iterates the elements in insertion order */
    private static final class ReferenceIterator
        implements Iterator
    {

        //------------------------------
        // MEMBERS
        //------------------------------
        
        private final ReferenceCount m_ReferenceCount;
        
        private int m_Count;
        
        
        //------------------------------
        // CONSTRUCTOR
        //------------------------------
        
        public ReferenceIterator ( ReferenceCount referenceCount )
        {
            m_ReferenceCount = referenceCount;
        }
        
        
        //------------------------------
        // PUBLIC METHODS
        //------------------------------
        
        /** @see java.util.Iterator#hasNext() */
        public boolean hasNext ()
        {
            return ( m_Count < m_ReferenceCount.size() );
        }
        
        /** @see java.util.Iterator#next() */
        public Object next ()
        {
            // Past the end this throws IndexOutOfBoundsException from get(), not
            // NoSuchElementException.
            return m_ReferenceCount.get(m_Count++);
        }
        
        /** @see java.util.Iterator#remove() */
        public void remove ()
        {
            // Steps the cursor back so that, when the entry is dropped and later entries shift
            // down, the next one is not skipped. Called before next(), the index is -1 and remove
            // throws.
            m_ReferenceCount.remove(--m_Count);
        }
    }
    
    /** Ordering comparator for deriving a Huffman code from the objects */
    private static final class HuffmanComparator
        implements Comparator
    {
        
        //------------------------------
        // MEMBERS
        //------------------------------
        
        private final ReferenceCount m_ReferenceCount;
        
        
        //------------------------------
        // CONSTRUCTOR
        //------------------------------
        
        public HuffmanComparator ( ReferenceCount referenceCount )
        {
            m_ReferenceCount = referenceCount;
        }
        
        
        //------------------------------
        // PUBLIC METHODS
        //------------------------------
        
        /** @see java.util.Comparator#compare(Object, Object) */
        public int compare (Object index1, Object index2 )
        {
            // Higher counts sort first. Counts are shorts, so the difference cannot overflow.
            int refs1 = m_ReferenceCount.getReferenceCount(((Number)index1).intValue());
            int refs2 = m_ReferenceCount.getReferenceCount(((Number)index2).intValue());
            if ( refs1!=refs2 )
                return (refs2-refs1);
            
            else
            {
                Object o1 = m_ReferenceCount.get(((Number)index1).intValue());
                Object o2 = m_ReferenceCount.get(((Number)index2).intValue());
                // Equal counts fall back to natural order. Tied elements must therefore be
                // mutually Comparable, or the sort throws ClassCastException.
                return ((Comparable)o1).compareTo(o2);
            }
        }
    }
}
