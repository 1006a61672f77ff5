/*
 * Stand-in for the JDK's internal Rhino JavaScript engine (sun.org.mozilla.javascript.internal),
 * which no Java this program runs on ships and no registry serves. It hands the calls the program
 * makes on to GraalVM JavaScript (org.graalvm.polyglot), which is on the classpath.
 */
package sun.org.mozilla.javascript.internal;

import java.util.AbstractList;
import java.util.List;

import org.graalvm.polyglot.Value;

/**
 * A JavaScript array, readable as a List of its (wrapped) elements.
 */
public class NativeArray extends ScriptableObject implements List<Object>
{
    private final List<Object> elements;

    NativeArray(final Value value)
    {
        super(value);
        this.elements = new AbstractList<Object>()
        {
            @Override
            public Object get(int index)
            {
                return wrap(value.getArrayElement(index));
            }

            @Override
            public int size()
            {
                // In this stub, a length above Integer.MAX_VALUE is cut short by the cast to int,
                // unlike Rhino's NativeArray, whose size() throws IllegalStateException for such a
                // length.
                return (int) value.getArraySize();
            }
        };
    }

    public Object get(int index) {return elements.get(index);}
    public int size() {return elements.size();}
    public boolean isEmpty() {return elements.isEmpty();}
    public boolean contains(Object o) {return elements.contains(o);}
    public java.util.Iterator<Object> iterator() {return elements.iterator();}
    public Object[] toArray() {return elements.toArray();}
    public <T> T[] toArray(T[] a) {return elements.toArray(a);}
    public boolean add(Object e) {throw new UnsupportedOperationException();}
    public boolean remove(Object o) {throw new UnsupportedOperationException();}
    public boolean containsAll(java.util.Collection<?> c) {return elements.containsAll(c);}
    public boolean addAll(java.util.Collection<? extends Object> c) {throw new UnsupportedOperationException();}
    public boolean addAll(int index, java.util.Collection<? extends Object> c) {throw new UnsupportedOperationException();}
    public boolean removeAll(java.util.Collection<?> c) {throw new UnsupportedOperationException();}
    public boolean retainAll(java.util.Collection<?> c) {throw new UnsupportedOperationException();}
    public void clear() {throw new UnsupportedOperationException();}
    public Object set(int index, Object element) {throw new UnsupportedOperationException();}
    public void add(int index, Object element) {throw new UnsupportedOperationException();}
    public Object remove(int index) {throw new UnsupportedOperationException();}
    public int indexOf(Object o) {return elements.indexOf(o);}
    public int lastIndexOf(Object o) {return elements.lastIndexOf(o);}
    public java.util.ListIterator<Object> listIterator() {return elements.listIterator();}
    public java.util.ListIterator<Object> listIterator(int index) {return elements.listIterator(index);}
    public List<Object> subList(int fromIndex, int toIndex) {return elements.subList(fromIndex, toIndex);}
}
