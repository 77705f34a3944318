/*
 * Keeps an LCR's extra attributes as two parallel lists; the name and value at the same index form
 * one pair.
 */
package oracle.streams;

import java.util.ArrayList;
import java.util.List;

import oracle.sql.Datum;

public abstract class AbstractLCR implements LCR {
    // attributes, in the order they were first set
    protected List<String> attributeNames = new ArrayList<String>();
    protected List<Datum> attributeValues = new ArrayList<Datum>();

    public void setAttribute(String name, Datum value) {
        // Setting a name that already exists overwrites its value in place, so the count and order
        // stay as they were when each name was first set. A null name is matched like any other
        // name.
        int i = attributeNames.indexOf(name);
        if (i < 0) {
            attributeNames.add(name);
            attributeValues.add(value);
        }
        else {
            attributeValues.set(i, value);
        }
    }

    public int getNumAttributes() {
        return attributeNames.size();
    }

    /**
     * Both getters throw IndexOutOfBoundsException for an index outside 0 to getNumAttributes() -
     * 1.
     */
    public String getAttributeName(int i) {
        return attributeNames.get(i);
    }

    public Datum getAttributeValue(int i) {
        return attributeValues.get(i);
    }
}
