package com.sun.sql.jdbc.base;

/** A statement parameter: its value and, for an OUTPUT one, its registered java.sql.Types type. */
public class BaseParameter {
    private static String footprint = "$Revision:   1.0  $";
    public BaseData data = new BaseData();
    public int registeredType;
    public boolean isOutput;
    /** Length of a stream value. */
    public int length;

    public void setInteger(int value) {
        data.setInteger(value);
    }

    /** Takes the value of src unless src is this parameter's own data. */
    public void populate(BaseData src) {
        if (src != data) {
            data.populate(src);
        }
    }
}
