/*
 * A row LCR whose header is fixed by the constructor and then read through getters only. The old
 * and new column arrays, three flags, and an optional statement with binds are set later. Arrays
 * are stored and returned by reference, so a caller that changes one also changes the LCR. A
 * non-null statement makes it a statement LCR.
 */
package oracle.streams;

import oracle.sql.DATE;

public class DefaultRowLCR extends AbstractLCR implements RowLCR {
    protected String sourceDatabaseName = null;
    protected String commandType = null;
    protected String objectOwner = null;
    protected String objectName = null;
    protected String transactionId = null;
    protected byte[] tag = null;
    protected byte[] position = null;
    protected DATE sourceTime = null;
    protected ColumnValue[] oldValues = null;
    protected ColumnValue[] newValues = null;
    protected boolean chunkDataFlag = false;
    protected boolean sequenceLCR = false;
    protected boolean idKeyColumnsOnly = false;
    protected String statement = null;
    protected ColumnValue[] binds = null;

    /**
     * No argument is checked; any of them may be null, and its getter then returns null.
     */
    public DefaultRowLCR(String sourceDatabaseName, String commandType, String objectOwner,
                         String objectName, String transactionId, byte[] tag, byte[] position,
                         DATE sourceTime) {
        this.sourceDatabaseName = sourceDatabaseName;
        this.commandType = commandType;
        this.objectOwner = objectOwner;
        this.objectName = objectName;
        this.transactionId = transactionId;
        this.tag = tag;
        this.position = position;
        this.sourceTime = sourceTime;
    }

    public String getSourceDatabaseName() {
        return sourceDatabaseName;
    }

    public String getCommandType() {
        return commandType;
    }

    public String getObjectOwner() {
        return objectOwner;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public byte[] getTag() {
        return tag;
    }

    /**
     * This returns the stored array itself, so writing into it changes this LCR's position.
     */
    public byte[] getPosition() {
        return position;
    }

    public DATE getSourceTime() {
        return sourceTime;
    }

    public ColumnValue[] getOldValues() {
        return oldValues;
    }

    /**
     * The array is kept as given, with no copy and possibly null, so getOldValues can return null.
     */
    public void setOldValues(ColumnValue[] oldValues) {
        this.oldValues = oldValues;
    }

    public ColumnValue[] getNewValues() {
        return newValues;
    }

    public void setNewValues(ColumnValue[] newValues) {
        this.newValues = newValues;
    }

    /**
     * Reports the flag only as it was set, whether or not newValues holds a ChunkColumnValue.
     */
    public boolean hasChunkData() {
        return chunkDataFlag;
    }

    public void setChunkDataFlag(boolean chunkDataFlag) {
        this.chunkDataFlag = chunkDataFlag;
    }

    public boolean isSequenceLCR() {
        return sequenceLCR;
    }

    public void setSequenceLCRFlag(boolean sequenceLCR) {
        this.sequenceLCR = sequenceLCR;
    }

    public boolean hasIDKeyColumnsOnly() {
        return idKeyColumnsOnly;
    }

    public void setIDKeyColumnsOnly(boolean idKeyColumnsOnly) {
        this.idKeyColumnsOnly = idKeyColumnsOnly;
    }

    // the third argument is not kept: nothing reads it back
    public void setStatement(String statement, ColumnValue[] binds, boolean bindByPosition) {
        // Passing a null statement turns isStatementLCR back to false, but the binds are still
        // replaced.
        this.statement = statement;
        this.binds = binds;
    }

    public boolean isStatementLCR() {
        return null != statement;
    }

    // the stored text, whatever the argument
    public String getStatement(boolean expandBinds) {
        return statement;
    }

    /**
     * Returns null until setStatement is called.
     */
    public ColumnValue[] getBinds() {
        return binds;
    }
}
