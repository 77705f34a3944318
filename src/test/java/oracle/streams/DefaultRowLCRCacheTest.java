/*
 * Round-trips DefaultRowLCR objects through DefaultRowLCRCache: importRowLCR spreads an LCR's
 * header, attributes, statement and old and new column values into the cache's fields, and
 * exportDefaultRowLCR builds a new LCR back from them. Tests compare results field by field, read
 * cache fields such as the statement buffer and attribute types directly, and check the toString
 * dump. Import must precede export on the same cache, and the refusal test shows what is rejected
 * at each of the two steps.
 */
package oracle.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class DefaultRowLCRCacheTest {
    static {
        // Loaded once, at class initialization; if the library cannot be found the class fails to
        // initialize with an UnsatisfiedLinkError and no test here runs.
        System.loadLibrary("xstream");  // the native client's stand-in, for the reallocation callbacks
    }

    static final byte[] B = {1, 2};

    static CHAR text(String s) {
        return new CHAR(s.getBytes(StandardCharsets.UTF_8), CharacterSet.make(873));
    }

    /**
     * Builds an LCR with the same source, owner, object, transaction id, tag, position (from SCN
     * 99) and source time each time, so tests vary only the command and the new column values.
     */
    static DefaultRowLCR lcr(String commandType, ColumnValue... newValues) throws StreamsException {
        DefaultRowLCR lcr = new DefaultRowLCR("ORCL", commandType, "HR", "EMP", "1.2.3", new byte[] {5},
                                              XStreamUtility.convertSCNToPosition(new NUMBER(99L)),
                                              new DATE(new byte[] {120, 126, 12, 11, 1, 1, 1}));
        lcr.setNewValues(newValues);
        return lcr;
    }

    /**
     * Uses a fresh cache on each call, so nothing from an earlier import can reach the exported
     * LCR.
     */
    static DefaultRowLCR roundTrip(DefaultRowLCR lcr) throws StreamsException {
        DefaultRowLCRCache cache = new DefaultRowLCRCache();
        cache.importRowLCR(lcr, 0, 0);
        return cache.exportDefaultRowLCR();
    }

    /**
     * Columns must match by position in name, type code, Datum class and bytes; a null Datum must
     * stay null rather than turn into a value.
     */
    static void assertSameColumns(ColumnValue[] expected, ColumnValue[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i].getColumnName(), actual[i].getColumnName());
            assertEquals(expected[i].getColumnDataType(), actual[i].getColumnDataType());
            Datum data = expected[i].getColumnData();
            if (null == data) {
                assertNull(actual[i].getColumnData());
            }
            else {
                assertSame(data.getClass(), actual[i].getColumnData().getClass());
                assertArrayEquals(data.getBytes(), actual[i].getColumnData().getBytes());
            }
        }
    }

    @Test
    public void anImportedLCRIsExportedUnchanged() throws StreamsException {
        // 150 characters make both the NOTE value and the statement long, and the NOTE text is
        // later checked to come back whole.
        String longText = "x".repeat(150);
        // Covers every Datum class the column test maps to a type code, plus a column with no data
        // and an explicit type 12.
        DefaultRowLCR in = lcr("UPDATE",
            new DefaultColumnValue("ID", new NUMBER(7L)), new DefaultColumnValue("NOTE", text(longText)),
            new DefaultColumnValue("HIRED", null, 12), new DefaultColumnValue("D", new DATE(B)),
            new DefaultColumnValue("R", new RAW(B)), new DefaultColumnValue("BF", new BINARY_FLOAT(B)),
            new DefaultColumnValue("BD", new BINARY_DOUBLE(B)), new DefaultColumnValue("TS", new TIMESTAMP(B)),
            new DefaultColumnValue("TZ", new TIMESTAMPTZ(B)), new DefaultColumnValue("LTZ", new TIMESTAMPLTZ(B)),
            new DefaultColumnValue("YM", new INTERVALYM(B)), new DefaultColumnValue("DS", new INTERVALDS(B)));
        in.setOldValues(new ColumnValue[] {new DefaultColumnValue("ID", new NUMBER(6L))});
        in.setAttribute("USERNAME", text("SCOTT"));
        in.setAttribute("THREAD#", new NUMBER(3L));
        String statement = "UPDATE HR.EMP SET NOTE = :1 WHERE ID = :2 /* " + longText + " */";
        in.setStatement(statement, new ColumnValue[] {new DefaultColumnValue("1", text("n"))}, false);

        DefaultRowLCRCache cache = new DefaultRowLCRCache();
        cache.importRowLCR(in, 0, 0);
        // The statement is read straight from the cache's buffer, whose valid length is the
        // stmtLengthInd header entry, and the single bind value is counted under
        // stmtColumnNumberInd.
        assertEquals(statement, new String(cache.stmt, 0, cache.headerFieldLength[DefaultRowLCRCache.stmtLengthInd]));
        assertEquals(1, cache.headerFieldLength[DefaultRowLCRCache.stmtColumnNumberInd]);
        DefaultRowLCR out = cache.exportDefaultRowLCR();

        assertEquals("ORCL", out.getSourceDatabaseName());
        assertEquals("UPDATE", out.getCommandType());
        assertEquals("HR", out.getObjectOwner());
        assertEquals("EMP", out.getObjectName());
        assertEquals("1.2.3", out.getTransactionId());
        assertArrayEquals(in.getTag(), out.getTag());
        assertArrayEquals(in.getPosition(), out.getPosition());
        assertArrayEquals(in.getSourceTime().getBytes(), out.getSourceTime().getBytes());
        assertEquals(2, out.getNumAttributes());
        assertEquals("USERNAME", out.getAttributeName(0));
        assertEquals("SCOTT", out.getAttributeValue(0).toString());
        assertEquals("THREAD#", out.getAttributeName(1));
        assertEquals(3L, ((NUMBER) out.getAttributeValue(1)).longValue());
        assertSameColumns(in.getOldValues(), out.getOldValues());
        assertSameColumns(in.getNewValues(), out.getNewValues());
        assertEquals(longText, out.getNewValues()[1].getColumnData().toString());
        // The chunk data flag was never set on the input, so the exported LCR must report no chunk
        // data.
        assertFalse(out.hasChunkData());
    }

    @Test
    public void theDumpShowsTheCachedFields() throws StreamsException {
        DefaultRowLCR in = lcr("DELETE", new DefaultColumnValue("ID", new NUMBER(7L)));
        in.setAttribute("USERNAME", text("SCOTT"));
        DefaultRowLCRCache cache = new DefaultRowLCRCache();
        cache.importRowLCR(in, 0, 0);
        String dump = cache.toString();
        // The dump shows a DELETE command as number 2, and header fields as an index, a length and
        // lowercase hex bytes.
        assertTrue(dump, dump.contains("command type number: 2\n"));
        assertTrue(dump, dump.contains("(3): Len: 3, data: [45 4d 50]\n"));
        assertTrue(dump, dump.contains("Attributes(num = 1, csid = 0):\n(0): Name-Len: 8"));
        // Each column line lists type, character set id, flags, the lOffset and lSize values, then
        // the name and the value as lengths and hex bytes.
        assertTrue(dump, dump.contains("New column value:\nColumnValueCache: columnNumber = 1\n"
                                       + "(0) type2 csid0 flag:0x0 lOffset: 0 lSize: 0 namel2 name[49 44] valuel1 value[37]"));
    }

    @Test
    public void chunkColumnsRoundTripWithTheirTypeAndFlags() throws StreamsException {
        Datum[] data = {text("clob"), new RAW(B), text("nclob"), text("<x/>"), text("long"), new RAW(B)};
        DefaultChunkColumnValue[] chunks = new DefaultChunkColumnValue[6];
        for (int i = 0; i < 6; i++) {
            // Chunk types run from 1 to 6, one per column; every chunk gets offset 10, size 2 and
            // the last-chunk flag so that each can be checked after the round trip.
            chunks[i] = new DefaultChunkColumnValue("C" + i, data[i], i + 1, BigInteger.TEN, BigInteger.TWO);
            chunks[i].setLastChunk(true);
        }
        // Only column 1 is empty, and only column 3 carries the XML diff flag and character set
        // 31, so the loop below can tell each flag apart.
        chunks[1].setEmptyChunk(true);
        chunks[3].setXMLDiff(true);
        chunks[3].setCharSetId(31);

        for (String command : new String[] {"LOB WRITE", "LONG WRITE"}) {
            DefaultRowLCR in = lcr(command, chunks);
            in.setChunkDataFlag(true);
            DefaultRowLCR out = roundTrip(in);
            assertTrue(out.hasChunkData());
            assertSameColumns(chunks, out.getNewValues());
            // Offset, size and the last-chunk flag survive only for LOB WRITE; for LONG WRITE they
            // come back as zero and false, while chunk type, empty, XML diff and character set
            // survive for both.
            boolean lobOperation = command.equals("LOB WRITE");
            for (int i = 0; i < 6; i++) {
                ChunkColumnValue chunk = (ChunkColumnValue) out.getNewValues()[i];
                assertEquals(i + 1, chunk.getChunkType());
                assertEquals(lobOperation ? BigInteger.TEN : BigInteger.ZERO, chunk.getChunkOffset());
                assertEquals(lobOperation ? BigInteger.TWO : BigInteger.ZERO, chunk.getChunkOperationSize());
                assertEquals(lobOperation, chunk.isLastChunk());
                assertEquals(i == 1, chunk.isEmptyChunk());
                assertEquals(i == 3, chunk.isXMLDiff());
                assertEquals(i == 3 ? 31 : 0, chunk.getCharSetId());
            }
        }

        // an AL16UTF16 CLOB chunk is handed to native code as binary, flagged AL16UTF16
        DefaultRowLCR in = lcr("LOB WRITE",
            new DefaultChunkColumnValue("U", new CHAR(B, CharacterSet.make(2000)), 1, null, null));
        in.setChunkDataFlag(true);
        ChunkColumnValue out = (ChunkColumnValue) roundTrip(in).getNewValues()[0];
        assertEquals(1, out.getChunkType());
        // Only the chunk type and Datum class are checked; the offset and size passed as null are
        // accepted on import.
        assertSame(RAW.class, out.getColumnData().getClass());
    }

    @Test
    public void columnAndLCRFlagsRoundTrip() throws StreamsException {
        // One column sets only the TDE flag and the other only the 32k flag, showing that each
        // flag is stored per column and not shared.
        DefaultColumnValue encrypted = new DefaultColumnValue("E", new NUMBER(1L));
        encrypted.setTDEFlag(true);
        DefaultColumnValue wide = new DefaultColumnValue("W", new NUMBER(2L));
        wide.set32kData(true);
        DefaultRowLCR in = lcr("INSERT", encrypted, wide);
        in.setSequenceLCRFlag(true);
        DefaultRowLCR out = roundTrip(in);
        assertTrue(out.isSequenceLCR());
        assertFalse(out.hasIDKeyColumnsOnly());
        assertTrue(out.getNewValues()[0].getTDEFlag());
        assertFalse(out.getNewValues()[0].is32kData());
        assertFalse(out.getNewValues()[1].getTDEFlag());
        assertTrue(out.getNewValues()[1].is32kData());

        // The same input LCR is imported again after its flags are swapped, showing that the
        // sequence flag and the key-columns-only flag are exported independently.
        in.setSequenceLCRFlag(false);
        in.setIDKeyColumnsOnly(true);
        out = roundTrip(in);
        assertFalse(out.isSequenceLCR());
        assertTrue(out.hasIDKeyColumnsOnly());
    }

    @Test
    public void refusesWhatTheCacheCannotHold() throws StreamsException {
        DefaultRowLCRCache cache = new DefaultRowLCRCache();
        assertThrows(StreamsException.class, () -> cache.importRowLCR(null, 0, 0));
        // Each bad column goes into an otherwise valid INSERT: a null column, a chunk with no
        // name, an empty name, a name one character past MaxNameLength3X, a Datum subclass with no
        // known type, and chunk type 7, just past the six accepted above.
        for (ColumnValue bad : new ColumnValue[] {
                null,
                new DefaultChunkColumnValue(null, text("x"), 1, null, null),
                new DefaultColumnValue("", new NUMBER(1L)),
                new DefaultColumnValue("N".repeat(DefaultRowLCRCache.MaxNameLength3X + 1), new NUMBER(1L)),
                new DefaultColumnValue("U", new Datum(B) {}),
                new DefaultChunkColumnValue("K", text("x"), 7, null, null)}) {
            assertThrows(StreamsException.class, () -> cache.importRowLCR(lcr("INSERT", bad), 0, 0));
        }
        DefaultRowLCR rawAttribute = lcr("INSERT");
        rawAttribute.setAttribute("R", new RAW(B));
        // Attributes are refused as RAW values even though RAW is accepted as column data.
        assertThrows(StreamsException.class, () -> cache.importRowLCR(rawAttribute, 0, 0));

        DefaultRowLCR in = lcr("INSERT");
        in.setAttribute("USERNAME", text("SCOTT"));
        cache.importRowLCR(in, 0, 0);
        // Export checks attribute types as well: after a valid import, setting the cached type to
        // 23, the code the column test gives RAW, makes export fail.
        cache.attributeType[0] = 23;  // as the native side could write it
        assertThrows(StreamsException.class, () -> cache.exportDefaultRowLCR());
    }
}
