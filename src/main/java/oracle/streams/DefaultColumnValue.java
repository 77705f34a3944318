/*
 * Holds one column's name, its value as an Oracle Datum, an integer type code, and TDE, 32k and
 * charset settings. A null value is accepted only with a type code from the fixed set in
 * isValidDataType. With a non-null value, the type code can stay 0 (unknown). getColumnDataType
 * then infers the code from the Datum's class and stores it in the field.
 */
package oracle.streams;

import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class DefaultColumnValue implements ColumnValue {
    protected String columnName = null;
    protected Datum columnData = null;
    /**
     * 0 means unknown. getColumnDataType overwrites it once columnData is a recognised Datum
     * subclass.
     */
    protected int columnDataType = 0;  // unknown
    protected boolean tdeFlag = false;
    protected boolean is32kData = false;
    protected int charsetId = 0;

    /**
     * The columnDataType argument is only checked and stored when columnData is null. Otherwise
     * the field stays 0 and the type is inferred later. For example, ("A", null, 2) stores 2,
     * while ("A", aNumber, 1) stores 0, and getColumnDataType then returns 2.
     */
    public DefaultColumnValue(String columnName, Datum columnData, int columnDataType) throws StreamsException {
        if (null == columnName) {
            throw new StreamsException("columnName can not be null");
        }
        setColumnName(columnName);

        if (null == columnData) {
            if (0 == columnDataType) {
                throw new StreamsException("columnDataType must be specified if columnData is null");
            }

            if (! isValidDataType(columnDataType)) {
                throw new StreamsException("specified columnDataType is invalid: " + columnDataType);
            }

            this.columnDataType = columnDataType;
        }

        this.columnData = columnData;
    }

    /**
     * No type is supplied here, so a null value is rejected. Without this check, the type could
     * never be inferred and would stay 0.
     */
    public DefaultColumnValue(String columnName, Datum columnData) throws StreamsException {
        if (null == columnName) {
            throw new StreamsException("columnName can not be null");
        }
        this.columnName = columnName;

        if (null == columnData) {
            throw new StreamsException("columnData can not be null");
        }
        this.columnData = columnData;
    }

    /**
     * Leaves every field at its default, including a null name, so the constructor checks do not
     * apply.
     */
    protected DefaultColumnValue() {}

    public String getColumnName() {
        return columnName;
    }

    /**
     * Unlike the constructors, this setter accepts null.
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Datum getColumnData() {
        return columnData;
    }

    /**
     * The type is validated only when columnData is null. With non-null data, any code is stored
     * as given. For example, 999 is kept and returned as is, because inference only runs while the
     * field is 0.
     */
    public void setColumnData(Datum columnData, int columnDataType) throws StreamsException {
        if (null == columnData && !isValidDataType(columnDataType)) {
            throw new StreamsException("when columnData is null, a valid column data type must be specified");
        }
        this.columnData = columnData;
        this.columnDataType = columnDataType;
    }

    public int getColumnDataType() {
        // This getter writes the inferred code back into the field. A Datum subclass not listed
        // below leaves the field at 0, so 0 is returned and the checks repeat on every call.
        if (0 == columnDataType) { // unknown
            if (null != columnData) {
                 if (columnData instanceof CHAR) {
                     columnDataType = 1;
                 }
                 else if (columnData instanceof NUMBER) {
                     columnDataType = 2;
                 }
                 else if (columnData instanceof DATE) {
                     columnDataType = 12;
                 }
                 else if (columnData instanceof RAW) {
                     columnDataType = 23;
                 }
                 else if (columnData instanceof TIMESTAMP) {
                     columnDataType = 180;
                 }
                 else if (columnData instanceof TIMESTAMPTZ) {
                     columnDataType = 181;
                 }
                 else if (columnData instanceof TIMESTAMPLTZ) {
                     columnDataType = 231;
                 }
                 else if (columnData instanceof INTERVALYM) {
                     columnDataType = 182;
                 }
                 else if (columnData instanceof INTERVALDS) {
                     columnDataType = 183;
                 }
                 else if (columnData instanceof BINARY_FLOAT) {
                     columnDataType = 100;
                 }
                 else if (columnData instanceof BINARY_DOUBLE) {
                     columnDataType = 101;
                 }
             }
        }
        return columnDataType;
    }

    public boolean getTDEFlag() {
        return tdeFlag;
    }

    public void setTDEFlag(boolean tdeFlag) {
        this.tdeFlag = tdeFlag;
    }

    public boolean is32kData() {
        return is32kData;
    }

    public void set32kData(boolean is32kData) {
        this.is32kData = is32kData;
    }

    public void setCharsetId(int charsetId) {
        this.charsetId = charsetId;
    }

    public int getCharsetId() {
        return charsetId;
    }

    /**
     * 0 is not in the set, so a null value can never be paired with an unknown type.
     */
    private boolean isValidDataType(int dataType) {
        if (1 != dataType &&     // CHAR
            2 != dataType &&     // NUMBER
            12 != dataType &&    // DATE
            23 != dataType &&    // RAW
            180 != dataType &&   // TIMESTAMP
            181 != dataType &&   // TIMESTAMPTZ
            231 != dataType &&   // TIMESTAMPLTZ
            100 != dataType &&   // BINARY_FLOAT
            101 != dataType &&   // BINARY_DOUBLE
            182 != dataType &&   // INTERVALYM
            183 != dataType) {   // INTERVALDS
            return false;
        }

        return true;
    }

    /**
     * The type printed is the raw field, so it shows 0 until getColumnDataType has inferred it.
     */
    public String toString() {
        Object showValue = columnData;
        if (columnData instanceof NUMBER) {
            // NUMBER is shown through doubleValue, which can round values with more digits than a
            // double holds.
            showValue = ((NUMBER)columnData).doubleValue();
        }
        return "DefaultColumnValue(csid:" + charsetId + 
               ", tde:" + tdeFlag + 
               ", type:" + columnDataType + 
               ", name:" + columnName + 
               ", data:" + showValue + ")";
    }
}
