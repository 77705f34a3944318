/*
 * Checks how DefaultColumnValue takes a name and a Datum, works out the column's type code from
 * the Datum's class or from an explicit code, prints itself, and refuses inputs it cannot name or
 * type.
 */
package oracle.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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

public class DefaultColumnValueTest {
    @Test
    public void describesANumberColumn() throws StreamsException {
        DefaultColumnValue value = new DefaultColumnValue("SAL", new NUMBER(5000L));
        assertEquals(2, value.getColumnDataType());
        // The expected string fixes the printed order: character set id, TDE flag, type, name,
        // then the data's text.
        assertEquals("DefaultColumnValue(csid:0, tde:false, type:2, name:SAL, data:5000.0)", value.toString());
    }

    @Test
    public void infersTheTypeFromTheDatumClass() throws StreamsException {
        byte[] b = {1};
        Datum[] data = {new CHAR(b, CharacterSet.make(873)), new NUMBER(1L), new DATE(b), new RAW(b),
                        new BINARY_FLOAT(b), new BINARY_DOUBLE(b), new TIMESTAMP(b), new TIMESTAMPTZ(b),
                        new INTERVALYM(b), new INTERVALDS(b), new TIMESTAMPLTZ(b)};
        // Codes pair with the Datum array by index, so a new class must be added to both arrays at
        // the same position.
        int[] types = {1, 2, 12, 23, 100, 101, 180, 181, 182, 183, 231};
        for (int i = 0; i < data.length; i++) {
            assertEquals(types[i], new DefaultColumnValue("C", data[i]).getColumnDataType());
        }
        // With a null datum the third argument supplies the type, so 180 comes back unchanged.
        assertEquals(180, new DefaultColumnValue("C", null, 180).getColumnDataType());
    }

    @Test
    public void refusesAMissingNameOrAMissingDatumWithoutAKnownType() {
        assertThrows(StreamsException.class, () -> new DefaultColumnValue(null, new NUMBER(1L)));
        assertThrows(StreamsException.class, () -> new DefaultColumnValue(null, null, 2));
        assertThrows(StreamsException.class, () -> new DefaultColumnValue("C", null));
        assertThrows(StreamsException.class, () -> new DefaultColumnValue("C", null, 0));
        // A null datum with code 7, which is not among the codes listed above, is refused just
        // like code 0 or no code at all.
        assertThrows(StreamsException.class, () -> new DefaultColumnValue("C", null, 7));
        assertThrows(StreamsException.class, () -> new DefaultColumnValue("C", new NUMBER(1L)).setColumnData(null, 7));
    }
}
