/*
 * A column value that also records where one chunk of a large column sits: its type, a BigInteger
 * offset and operation size, and three flags. The name and datum go into inherited fields. The
 * flags start false and change only through their setters after construction.
 */
package oracle.streams;

import java.math.BigInteger;

import oracle.sql.Datum;

public class DefaultChunkColumnValue extends DefaultColumnValue implements ChunkColumnValue {
    protected int chunkType = 0;
    protected BigInteger chunkOffset = null;
    protected BigInteger chunkOperationSize = null;
    protected boolean lastChunk = false;
    protected boolean emptyChunk = false;
    protected boolean xmlDiff = false;

    // a chunk may carry no datum
    public DefaultChunkColumnValue(String columnName, Datum columnData, int chunkType,
                                   BigInteger chunkOffset, BigInteger chunkOperationSize) {
        // The inherited fields are assigned after the implicit super() call, so DefaultColumnValue
        // needs a reachable no-argument constructor. No argument is checked for null.
        this.columnName = columnName;
        this.columnData = columnData;
        this.chunkType = chunkType;
        // For example, a 20-byte chunk at offset 1 gives offset 1 and size 20. BigInteger lets
        // both values go beyond the range of long.
        this.chunkOffset = chunkOffset;
        this.chunkOperationSize = chunkOperationSize;
    }

    public int getChunkType() {
        return chunkType;
    }

    public BigInteger getChunkOffset() {
        return chunkOffset;
    }

    public BigInteger getChunkOperationSize() {
        return chunkOperationSize;
    }

    public boolean isLastChunk() {
        return lastChunk;
    }

    public void setLastChunk(boolean lastChunk) {
        this.lastChunk = lastChunk;
    }

    public boolean isEmptyChunk() {
        return emptyChunk;
    }

    public void setEmptyChunk(boolean emptyChunk) {
        this.emptyChunk = emptyChunk;
    }

    public boolean isXMLDiff() {
        return xmlDiff;
    }

    public void setXMLDiff(boolean xmlDiff) {
        this.xmlDiff = xmlDiff;
    }

    // the charset id that DefaultColumnValue keeps
    public int getCharSetId() {
        return charsetId;
    }

    /**
     * This writes the inherited charsetId field, so DefaultColumnValue and this class always see
     * the same value.
     */
    public void setCharSetId(int charSetId) {
        this.charsetId = charSetId;
    }
}
