/*
 * Builds one row LCR by hand, passes it through a DefaultRowLCRCache and prints what comes back,
 * so the printed export can be checked against the values set here. The native library is loaded
 * before anything else; if it cannot be found, loadLibrary throws UnsatisfiedLinkError before any
 * LCR is built.
 */
package oracle.streams;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.NUMBER;

// The library's example, doing the native XStream client's part: it loads the native
// stand-in, sends a row LCR into a cache, prints the cache and reads the LCR back out.
public class Example {
    static CHAR text(String s) {
        // The bytes are UTF-8 and are paired with charset id 873, so the encoding and the id
        // passed to CHAR must change together.
        return new CHAR(s.getBytes(StandardCharsets.UTF_8), CharacterSet.make(873)); // AL32UTF8
    }

    public static void main(String[] args) throws StreamsException {
        System.loadLibrary("xstream");

        // SCN 4242 is packed into a V2 position, and getSCNFromPosition unpacks it in the printout
        // below, so the export should show SCN 4242.
        byte[] position = XStreamUtility.convertSCNToPosition(new NUMBER(4242L), XStreamUtility.POS_VERSION_V2);
        DATE hired = new DATE(new byte[] {120, 126, 12, 11, 5, 31, 1}); // 2026-12-11 04:30:00, Oracle's 7-byte form
        DefaultRowLCR lcr = new DefaultRowLCR("ORCL", "LOB WRITE", "HR", "EMPLOYEES", "1.2.345",
                                              new byte[] {1}, position, hired);
        lcr.setAttribute("USERNAME", text("HR"));
        // The chunk flag is set by hand, because DefaultRowLCR does not derive it from the RESUME
        // chunk column added below.
        lcr.setChunkDataFlag(true);
        lcr.setOldValues(new ColumnValue[] {new DefaultColumnValue("ID", new NUMBER(7L))});
        // The chunk is type 1, with offset 1 and size 20. The text is 20 ASCII characters, so it
        // is 20 UTF-8 bytes, which matches the size.
        DefaultChunkColumnValue resume = new DefaultChunkColumnValue("RESUME", text("Ten years of Oracle."), 1,
                                                                     BigInteger.ONE, BigInteger.valueOf(20));
        resume.setLastChunk(true);
        lcr.setNewValues(new ColumnValue[] {
            new DefaultColumnValue("ID", new NUMBER(7L)),
            new DefaultColumnValue("NOTE", text("A note longer than the cache's first array of 100 bytes, "
                                                + "so that the array is replaced and the native side told.")),
            new DefaultColumnValue("HIRED", hired),
            resume});

        DefaultRowLCRCache cache = new DefaultRowLCRCache();
        cache.importRowLCR(lcr, 0, 0);
        System.out.println(cache);

        DefaultRowLCR out = cache.exportDefaultRowLCR();
        System.out.println("Exported: " + out.getCommandType() + " " + out.getObjectOwner() + "." + out.getObjectName()
                           + " from " + out.getSourceDatabaseName() + ", transaction " + out.getTransactionId()
                           + ", SCN " + XStreamUtility.getSCNFromPosition(out.getPosition()).longValue()
                           + ", " + out.getAttributeName(0) + "=" + out.getAttributeValue(0));
        // These loops assume the exported LCR carries both column arrays; if either array is null,
        // the loop throws NullPointerException.
        for (ColumnValue v : out.getOldValues()) System.out.println("old: " + v.getColumnDataType() + " " + v);
        for (ColumnValue v : out.getNewValues()) {
            System.out.println("new: " + v.getColumnDataType() + " " + v);
            // Only RESUME is a ChunkColumnValue, so it is the only column that gets the extra
            // chunk line.
            if (v instanceof ChunkColumnValue) {
                ChunkColumnValue c = (ChunkColumnValue) v;
                System.out.println("     chunk type " + c.getChunkType() + ", offset " + c.getChunkOffset()
                                   + ", size " + c.getChunkOperationSize() + ", last " + c.isLastChunk());
            }
        }
    }
}
