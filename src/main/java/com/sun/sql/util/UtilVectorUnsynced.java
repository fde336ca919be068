/*
 * Adds Vector's element methods to an ArrayList, each passing straight to the matching list
 * operation.
 */
package com.sun.sql.util;

import java.util.ArrayList;

/** A Vector without synchronization. */
public class UtilVectorUnsynced extends ArrayList<Object> {
    private static String footprint = "$Revision:   1.0  $";

    public void addElement(Object o) {
        add(o);
    }

    public Object elementAt(int i) {
        return get(i);
    }

    public void removeAllElements() {
        clear();
    }
}
