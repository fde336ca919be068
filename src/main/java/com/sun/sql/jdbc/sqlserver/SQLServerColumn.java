package com.sun.sql.jdbc.sqlserver;

import com.sun.sql.jdbc.base.BaseData;
import com.sun.sql.util.UtilPagedTempBuffer;
import com.sun.sql.util.UtilTempBuffer;
import com.sun.sql.util.UtilTransliterator;

/** A column of a reply: its TDS description, the value of the current row and its long-data cache. */
public class SQLServerColumn {
    private static String footprint = "$Revision:   1.0  $";

    public BaseData data = new BaseData();

    public byte TDSType;

    public UtilTransliterator nonUnicodeCharTransliterator;

    public String name;

    public int length;

    public int precision;

    public short scale;

    public boolean resetLongDataAtNextFetch;

    private UtilTempBuffer longData;

    private boolean longDataCached;

    /** image, text or ntext. */
    public boolean isLongColumn() {
        return TDSType == 34 || TDSType == 35 || TDSType == 99;
    }

    public boolean isLongDataCached() {
        return longDataCached;
    }

    /** The cache, marked as holding this row's value. */
    public UtilTempBuffer getLongData() {
        if (longData == null) {
            longData = new UtilPagedTempBuffer();
        }
        longDataCached = true;
        return longData;
    }

    public void resetLongData() {
        if (longData != null) {
            longData.truncate();
        }
        longDataCached = false;
        resetLongDataAtNextFetch = false;
    }
}
