/*
 * Adds to the LCR header the chunk-data flag and the row's old and new column values.
 */
package oracle.streams;

public interface RowLCR extends LCR {
    boolean hasChunkData();
    ColumnValue[] getOldValues();
    ColumnValue[] getNewValues();
}
