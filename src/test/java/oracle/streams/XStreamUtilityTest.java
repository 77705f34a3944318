/*
 * Checks XStreamUtility's conversion between an SCN and a position byte array in both version
 * layouts, reading the separate commit SCN, and refusing malformed positions or SCNs a layout
 * cannot hold.
 */
package oracle.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import oracle.sql.NUMBER;

public class XStreamUtilityTest {
    @Test
    public void turnsAnScnIntoAPositionAndBack() throws StreamsException {
        byte[] position = XStreamUtility.convertSCNToPosition(new NUMBER(123456789L));
        // Without a version argument the position is 29 bytes, the same as version 1, and the SCN
        // and commit SCN both come back as the input.
        assertEquals(29, position.length);
        assertEquals(123456789L, XStreamUtility.getSCNFromPosition(position).longValue());
        assertEquals(123456789L, XStreamUtility.getCommitSCNFromPosition(position).longValue());
    }

    @Test
    public void readsTheScnAndCommitScnOfEachVersion() throws StreamsException {
        // 2^48 - 1 = 0xFFFFFFFFFFFF is the largest SCN version 1 accepts; its low byte is 0xFF, so
        // zeroing the commit SCN's last byte lowers only the commit SCN, by exactly 0xFF.
        long v1Max = (1L << 48) - 1;
        byte[] v1 = XStreamUtility.convertSCNToPosition(new NUMBER(v1Max), XStreamUtility.POS_VERSION_V1);
        assertArrayEquals(XStreamUtility.convertSCNToPosition(new NUMBER(v1Max)), v1);
        v1[5] = 0;  // the commit SCN's last byte
        assertEquals(v1Max, XStreamUtility.getSCNFromPosition(v1).longValue());
        assertEquals(v1Max - 0xFF, XStreamUtility.getCommitSCNFromPosition(v1).longValue());

        // Version 2 positions are 33 bytes and end in version byte 2; Long.MAX_VALUE also ends in
        // 0xFF, so clearing byte 7 lowers only the commit SCN, by 0xFF.
        byte[] v2 = XStreamUtility.convertSCNToPosition(new NUMBER(Long.MAX_VALUE), XStreamUtility.POS_VERSION_V2);
        assertEquals(33, v2.length);
        assertEquals(2, v2[32]);
        v2[7] = 0;
        assertEquals(Long.MAX_VALUE, XStreamUtility.getSCNFromPosition(v2).longValue());
        assertEquals(Long.MAX_VALUE - 0xFF, XStreamUtility.getCommitSCNFromPosition(v2).longValue());
    }

    @Test
    public void refusesBadPositions() {
        byte[] v1WithVersion2 = new byte[29];
        v1WithVersion2[28] = 2;
        byte[] v2WithVersion1 = new byte[33];
        v2WithVersion1[32] = 1;
        // Null, empty and 30-byte arrays are refused, as are a 29-byte array ending in 2 and a
        // 33-byte array ending in 1.
        for (byte[] position : new byte[][] {null, new byte[0], new byte[30], v1WithVersion2, v2WithVersion1}) {
            assertThrows(StreamsException.class, () -> XStreamUtility.getSCNFromPosition(position));
            assertThrows(StreamsException.class, () -> XStreamUtility.getCommitSCNFromPosition(position));
        }
    }

    @Test
    public void refusesUnknownVersionsAndScnsWiderThanVersion1Holds() throws StreamsException {
        assertThrows(StreamsException.class, () -> XStreamUtility.convertSCNToPosition(new NUMBER(1L), 3));
        // 1 << 48 is one past the version 1 limit, 1 << 55 is far past it and -1 is negative;
        // version 2 still holds 1 << 55.
        for (long scn : new long[] {1L << 48, 1L << 55, -1L}) {
            assertThrows(StreamsException.class,
                         () -> XStreamUtility.convertSCNToPosition(new NUMBER(scn), XStreamUtility.POS_VERSION_V1));
        }
        byte[] v2 = XStreamUtility.convertSCNToPosition(new NUMBER(1L << 55), XStreamUtility.POS_VERSION_V2);
        assertEquals(1L << 55, XStreamUtility.getSCNFromPosition(v2).longValue());
    }
}
