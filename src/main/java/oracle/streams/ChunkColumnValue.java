/*
 * Adds to a column value the type, offset, size, flags and charset of one chunk.
 */
package oracle.streams;

import java.math.BigInteger;

public interface ChunkColumnValue extends ColumnValue {
    int getChunkType();
    BigInteger getChunkOffset();
    BigInteger getChunkOperationSize();
    boolean isLastChunk();
    boolean isEmptyChunk();
    boolean isXMLDiff();
    int getCharSetId();
}
