/*
 * Declares a named column datum with its type code and settable TDE and 32k flags.
 */
package oracle.streams;

import oracle.sql.Datum;

public interface ColumnValue {
    String getColumnName();
    Datum getColumnData();
    int getColumnDataType();
    boolean getTDEFlag();
    void setTDEFlag(boolean tdeFlag);
    boolean is32kData();
    void set32kData(boolean is32kData);
}
