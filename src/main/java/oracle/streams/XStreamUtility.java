package oracle.streams;

import oracle.sql.NUMBER;

/**
  * This class captures constants for position in LCRID buffer.
  * These methods are to be used by the applications to get or set SCN values from
  * LCRID. Supported LCRID versions are v1 and v2.
  */
public class XStreamUtility {
    public static final int POS_VERSION_V1 = 1;
    public static final int POS_VERSION_V2 = 2;
    public static final int SCN_START_V1 = 14;   // starting position in LCRID buffer for SCN 
    public static final int SCN_START_V2 = 16;   // starting position in LCRID buffer for SCN 
    /**
     * Version 1 layout: commit SCN in bytes 0-5, capture SCN in bytes 14-19, version byte at index
     * 28.
     */
    public static final int POS_LENGTH_V1 = 29;   // length of lcr_id buffer for v1
    /**
     * Version 2 layout: commit SCN in bytes 0-7, capture SCN in bytes 16-23, version byte at index
     * 32.
     */
    public static final int POS_LENGTH_V2 = 33;   // length of lcr_id buffer for V2
    public static final int MAX_POS_LENGTH = 64;  // max length of LCRID

    /**
     * Extracts the commit SCN value from LCRID
     * @param LCRID in byte array
     * @return commit SCN value as NUMBER
     * @throw StreamsException
     */
    public static NUMBER getCommitSCNFromPosition(byte[] lcrId) throws StreamsException {
        long scnVal = 0;
        // Every failure, including the explicit checks, leaves as a StreamsException that wraps
        // the cause.
        try {
            // validations
            if (null == lcrId)
                throw new StreamsException("XStream getCommitSCNFromPosition: invalid position.");

            int  lcrIDLength = lcrId.length;
            // The version is read from the last byte, so an empty array fails here with an index
            // error that the catch below wraps.
            byte version = lcrId[lcrId.length-1];
            
            // the length must be a known one and agree with the version byte
            if ((POS_LENGTH_V1 != lcrIDLength && POS_LENGTH_V2 != lcrIDLength) ||
                (POS_VERSION_V1 == version && POS_LENGTH_V1 != lcrIDLength) ||
                (POS_VERSION_V2 == version && POS_LENGTH_V2 != lcrIDLength))
                throw new StreamsException("XStream getCommitSCNFromPosition:  invalid position.");

            // A last byte other than 1 or 2 passes as long as the length is 29 or 33; the length
            // alone then picks the layout.
            if (POS_LENGTH_V1 == lcrIDLength) {
                // Big-endian 48-bit read, e.g. bytes 00 00 00 00 01 02 give 258.
                scnVal = (((long)(lcrId[0] & 0xFF) << 40) + ((long)(lcrId[1] & 0xFF) << 32) +
                          ((long)(lcrId[2] & 0xFF) << 24) + ((long)(lcrId[3] & 0xFF) << 16) +
                          ((long)(lcrId[4] & 0xFF) << 8) + (lcrId[5] & 0xFF));
            }
            else if (POS_LENGTH_V2 == lcrIDLength) {
                // All 64 bits are read, so a first byte of 0x80 or more yields a negative long.
                scnVal = (((long)(lcrId[0] & 0xFF) << 56) + ((long)(lcrId[1] & 0xFF) << 48) +
                          ((long)(lcrId[2] & 0xFF) << 40) + ((long)(lcrId[3] & 0xFF) << 32) +
                          ((long)(lcrId[4] & 0xFF) << 24) + ((long)(lcrId[5] & 0xFF) << 16) +
                          ((long)(lcrId[6] & 0xFF) << 8) + ((long)(lcrId[7] & 0xFF)));
            }
        }
        catch (Exception except) {
            throw new StreamsException("XStream getCommitSCNFromPosition:  invalid position.", except); 
        }
        return new NUMBER(scnVal);
    }

    /**
     * Extracts and returns SCN from LCRID 
     * @param LCRID in byte array
     * @return SCN value as NUMBER
     * @throw StreamsException
     */
    public static NUMBER getSCNFromPosition(byte[] lcrId) throws StreamsException {
        long scnVal = 0;

        try {
            // validations
            if (null == lcrId)
                throw new StreamsException("XStream getSCNFromPosition: invalid position.");

            int  lcrIDLength = lcrId.length;
            byte version = lcrId[lcrId.length-1];
            
            // the length must be a known one and agree with the version byte
            if ((POS_LENGTH_V1 != lcrIDLength && POS_LENGTH_V2 != lcrIDLength) ||
                (POS_VERSION_V1 == version && POS_LENGTH_V1 != lcrIDLength) ||
                (POS_VERSION_V2 == version && POS_LENGTH_V2 != lcrIDLength))
                throw new StreamsException("XStream getSCNFromPosition: invalid position. " + lcrIDLength);

            // Same checks as the commit read; only the start offset differs, 14 for version 1 and
            // 16 for version 2.
            if (POS_LENGTH_V1 == lcrIDLength) {
                int pos = SCN_START_V1;
                scnVal = (((long)(lcrId[pos] & 0xFF) << 40) + ((long)(lcrId[pos+1] & 0xFF) << 32) + 
                          ((long)(lcrId[pos+2] & 0xFF) << 24) + ((long)(lcrId[pos+3] & 0xFF) << 16) +
                          ((long)(lcrId[pos+4] & 0xFF) << 8) + (lcrId[pos+5] & 0xFF));
            }
            else if (POS_LENGTH_V2 == lcrIDLength) {
                int pos = SCN_START_V2;
                scnVal = (((long)(lcrId[pos] & 0xFF) << 56) + ((long)(lcrId[pos+1] & 0xFF) << 48) + 
                          ((long)(lcrId[pos+2] & 0xFF) << 40) + ((long)(lcrId[pos+3] & 0xFF) << 32) +
                          ((long)(lcrId[pos+4] & 0xFF) << 24) + ((long)(lcrId[pos+5] & 0xFF) << 16) +
                          ((long)(lcrId[pos+6] & 0xFF) << 8) + ((long)(lcrId[pos+7] & 0xFF)));
            }
        }
        catch (Exception except) {
            throw new StreamsException("XStream getSCNFromPosition: invalid position. ", except); 
        }
        return new NUMBER(scnVal);
    }

    /**
     * Converts a given numeric input SCN to corresponding byte[] in LCRID format
     * @param  SCN value as NUMBER 
     * @return byte[] corresponding to LCRID
     * @throws StreamsException
     */
    public static byte[] convertSCNToPosition(NUMBER scn) throws StreamsException {
        // Builds a version 1 position only. Bytes outside the two SCN slots and the version byte
        // stay zero.
        byte[] posBuf = new byte[POS_LENGTH_V1];
        int commitScnPos = 0;
        int captureScnPos = SCN_START_V1;
        try {
            // A null scn fails here and is wrapped in a StreamsException.
            long scnValue = scn.longValue();

            // Only the low 48 bits are written. Higher bits are dropped without a check, unlike in
            // the two-argument overload.
            posBuf[commitScnPos] = (byte) ((scnValue >> 40) & 0xFF);
            posBuf[commitScnPos + 1] = (byte) ((scnValue >> 32) & 0xFF);
            posBuf[commitScnPos + 2] = (byte) ((scnValue >> 24) & 0xFF);
            posBuf[commitScnPos + 3] = (byte) ((scnValue >> 16) & 0xFF);
            posBuf[commitScnPos + 4] = (byte) ((scnValue >> 8) & 0xFF);
            posBuf[commitScnPos + 5] = (byte) ((scnValue >> 0) & 0xFF);

            // The same SCN also goes into the capture slot, so either read gives the input back.
            // For example, 0x010203040506 becomes bytes 01 02 03 04 05 06 at 0-5 and at 14-19,
            // with 01 at 28.
            posBuf[captureScnPos] = (byte) ((scnValue >> 40) & 0xFF);
            posBuf[captureScnPos + 1] = (byte) ((scnValue >> 32) & 0xFF);
            posBuf[captureScnPos + 2] = (byte) ((scnValue >> 24) & 0xFF);
            posBuf[captureScnPos + 3] = (byte) ((scnValue >> 16) & 0xFF);
            posBuf[captureScnPos + 4] = (byte) ((scnValue >> 8) & 0xFF);
            posBuf[captureScnPos + 5] = (byte) ((scnValue >> 0) & 0xFF);

            posBuf[POS_LENGTH_V1 - 1] = (byte) POS_VERSION_V1;
        }
        catch(Exception except) {
            throw new StreamsException("XStream convertSCNToPosition: invalid input SCN \n", except);
        }
        return posBuf;
    }

    /**
     *  Converts a given numeric input SCN to corresponding byte[] in LCRID format
     *  with the specified version.
     *  @param SCN value as NUMBER, target position version
     *  @return byte[] corresponding to LCRID
     *  @throws StreamsException
     */
    public static byte[] convertSCNToPosition(NUMBER scn, int position_version) throws StreamsException {
        byte[] posBuf = null;
        int commitScnPos = 0;
        int captureScnPos = 0;
        long scnValue = 0;
        int i = 0;
        try{
            scnValue = scn.longValue();

            switch (position_version) {
            case POS_VERSION_V1:
                posBuf = new byte[POS_LENGTH_V1];
                commitScnPos = 0;
                captureScnPos = SCN_START_V1;

                //SCN can fit within a 6 byte value in the lcr id only if top 16 bits are zeroed out.
                if ((scnValue >>> 48) != 0) {
                    throw new StreamsException("XStream convertSCNToPosition:  "
                                                         + "SCN doesn't fit in LCRID.");
                }
                // Because the test above uses an unsigned shift, negative SCNs are rejected too.
                // Bytes go most significant first: i = 0 shifts by 40, i = 5 by 0.
                for (i = 0; i < 6; ++i) {
                    posBuf[commitScnPos + i] = (byte) ((scnValue >> (8 * (5 - i))) & 0xFF);
                    posBuf[captureScnPos + i] = (byte) ((scnValue >> (8 * (5 - i))) & 0xFF);
                }

                posBuf[POS_LENGTH_V1 - 1] = (byte)position_version;
                break;

            case POS_VERSION_V2:
                posBuf = new byte[POS_LENGTH_V2];
                commitScnPos = 0;
                captureScnPos = SCN_START_V2;

                // Version 2 has no range check; all 64 bits, sign included, are stored most
                // significant first.
                for (i = 0; i < 8; ++i) {
                    posBuf[commitScnPos + i] = (byte) ((scnValue >> (8 * (7 - i))) & 0xFF);
                    posBuf[captureScnPos + i] = (byte) ((scnValue >> (8 * (7 - i))) & 0xFF);
                }

                posBuf[POS_LENGTH_V2 - 1] = (byte)position_version;
                break;

            default:
                throw new StreamsException("XStream convertSCNToPosition: invalid version: " + position_version + "\n");
            }
        }
        catch(StreamsException ex) {
          // This handler sits ahead of the general one so the version and range messages reach the
          // caller unwrapped.
          throw ex;
        }
        catch(Exception except) {
            // Anything else, such as a null scn, is wrapped here.
            throw new StreamsException
                ("XStream convertSCNToPosition: invalid input SCN.\n", except);
        }
        return posBuf;
    }
}
