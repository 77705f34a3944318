/*
 * Declares the read-only header that every LCR provides: source database, command, object,
 * transaction, tag, position and source time.
 */
package oracle.streams;

import oracle.sql.DATE;

public interface LCR {
    String getSourceDatabaseName();
    String getCommandType();
    String getObjectOwner();
    String getObjectName();
    String getTransactionId();
    byte[] getTag();
    byte[] getPosition();
    DATE getSourceTime();
}
