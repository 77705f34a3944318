/*
 * Keeps one row LCR as preallocated parallel arrays (header fields, attributes, old and new column
 * values, and statement text with binds) that native code reads and writes through the handles
 * passed in as ctx and lcrCachePtr. importRowLCR flattens a RowLCR into these arrays, and
 * exportDefaultRowLCR rebuilds a DefaultRowLCR from them, with headerFieldLength holding both the
 * byte lengths of the header slots and the counts and codes that drive each loop. When a value
 * does not fit, import swaps in a new array and then calls a native method so that the native side
 * can refresh its reference to that slot. Unsigned 16- and 64-bit values are kept in Java short
 * and long and converted through shortToUB2, uB2ToShort, longToUB8 and uB8ToLong. Column data is
 * handled by three ColumnValueCache instances: old values, new values and statement binds.
 */
package oracle.streams;

import java.math.BigInteger;
import java.util.HashMap;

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

// Java-side cache of a row LCR, shared with native code
final class DefaultRowLCRCache{
  /**
   * Sizes every per-column array in ColumnValueCache, so a row's column count must stay below 1000
   * or the slot writes run past the arrays.
   */
  static final int    MaxColumnNumber     = 1000;
  static final int    MaxNameLength       = 128;
  /**
   * Each column name gets three times the attribute name width, 384 bytes, in
   * ColumnValueCache.columnName.
   */
  static final int    MaxNameLength3X     = 3*MaxNameLength;
  static final int    InitialColumnValueLength  = 100;
  static final int    MaxAttributeNumber     = 12;
  static final int    MaxLowWaterMarkLength  = 64;

  /**
   * Maps command type text to the numeric code that importRowLCR stores at commandTypeNumInd; the
   * lookup result is unboxed straight into an int, so import expects every command type it sees to
   * be a key here.
   */
  static HashMap<String,Integer> rowCommandType = new HashMap<String,Integer>();  

  static {
    rowCommandType.put("INSERT",           1);
    rowCommandType.put("DELETE",           2);
    rowCommandType.put("UPDATE",           3);
    rowCommandType.put("START_TX",         6);
    rowCommandType.put("COMMIT",           7);
    rowCommandType.put("ROLLBACK",         36);
    rowCommandType.put("ROLLBACK TO UBA",  26);    
    rowCommandType.put("LOB LOCATOR",      9);
    rowCommandType.put("LOB ERASE",        29);
    rowCommandType.put("LOB WRITE",        10);
    rowCommandType.put("LOB TRIM",         11);
    rowCommandType.put("LONG WRITE",       103);    
    rowCommandType.put("XML DOC_START",    68);
    rowCommandType.put("XML DIFF_START",   69);  
    rowCommandType.put("XML DOC_END",      71);
    rowCommandType.put("XML DIFF_END",     72);
    rowCommandType.put("XML WRITE",        70);
  }

  /**
   * These equal the LOB ERASE, LOB WRITE and LOB TRIM codes in rowCommandType; chunk offset, chunk
   * size and the last-chunk bit are carried only for these commands.
   */
  final static int KNGLROW_OPNUM_LOB_ERASE    = 29;
  final static int KNGLROW_OPNUM_LOB_WRITE    = 10;
  final static int KNGLROW_OPNUM_LOB_TRIM     = 11;

  /**
   * Passed as reallocType so native code knows which family of arrays was replaced; the index that
   * goes with it picks the header slot, attribute slot or column slot.
   */
  final static int KNJ_REALLOCATE_HEADER          = 0;
  final static int KNJ_REALLOCATE_ATTRIBUTE       = 1;
  final static int KNJ_REALLOCATE_COLUMNVALUE_OLD = 2;
  final static int KNJ_REALLOCATE_COLUMNVALUE_NEW = 3;
  final static int KNJ_REALLOCATE_COLUMNVALUE_STMT = 4;

  /**
   * Bit positions inside each column's columnFlag word; position 9 is not used by this class.
   */
  final static int JAVA_LCR_COLUMN_LOB_DATA      = 0;
  final static int JAVA_LCR_COLUMN_LONG_DATA     = 1;
  final static int JAVA_LCR_COLUMN_EMPTY_LOB     = 2;
  final static int JAVA_LCR_COLUMN_LAST_CHUNK    = 3;
  final static int JAVA_LCR_COLUMN_AL16UTF16     = 4;
  final static int JAVA_LCR_COLUMN_NCLOB         = 5;
  final static int JAVA_LCR_COLUMN_XML_DATA      = 6;
  final static int JAVA_LCR_COLUMN_XML_DIFF      = 7;
  final static int JAVA_LCR_COLUMN_ENCRYPTED     = 8;
  final static int JAVA_LCR_COLUMN_32K_DATA      = 10;

  /**
   * True if any LOB-related bit is set: LOB data, last chunk, empty LOB or NCLOB.
   */
  boolean KNJLCR_LOB_COLUMN(BigInteger flag) {
    return flag.testBit(JAVA_LCR_COLUMN_LOB_DATA) ||
           flag.testBit(JAVA_LCR_COLUMN_LAST_CHUNK) ||
           flag.testBit(JAVA_LCR_COLUMN_EMPTY_LOB) ||
           flag.testBit(JAVA_LCR_COLUMN_NCLOB);
  }

  /**
   * Adds the XML data, XML diff and LONG bits to the LOB test; exportColumnValue uses this test to
   * choose a chunk value over a plain column value.
   */
  boolean KNJLCR_LOBLONGXML_COLUMN(BigInteger flag) {
    return KNJLCR_LOB_COLUMN(flag) ||
           flag.testBit(JAVA_LCR_COLUMN_XML_DATA) ||
           flag.testBit(JAVA_LCR_COLUMN_XML_DIFF) ||
           flag.testBit(JAVA_LCR_COLUMN_LONG_DATA);
  }

  /**
   * Type codes written to attributeType and columnType, and switched on when values are exported.
   */
  private final int DTYCHR    =  1;
  private final int DTYNUM    =  2;
  private final int DTYINT    =  3;
  private final int DTYFLT    =  4;
  private final int DTYDAT    =  12;
  private final int DTYBIN    =  23;
  private final int DTYAFC    =  96;  //ANSI Fixed Char
  private final int DTYIBFLOAT =  100;// IEEE 754 single-precision binary-float
  private final int DTYIBDOUBLE=  101;// IEEE 754 double-precision binary-double
  private final int DTYSTAMP  =   180;// ANSI time stamp
  private final int DTYSTZ    =   181;// ANSI time stamp with tz
  private final int DTYIYM    =   182;// Interval year to month
  private final int DTYIDS    =   183;// Interval day to second
  private final int DTYBURI   =   208;// Uri
  private final int DTYSITZ    =  231;// TIMESTAMP WITH LOCAL TZ
  
  /**
   * headerFieldData has 10 byte slots but headerFieldLength has 20 ints, so indexes 0 to 9 are
   * byte lengths of those slots, and indexes 10 to 19 hold counts, flags and codes directly.
   */
  final static int  HeaderFieldNumber = 10;
  final static int  Ub2BufLength = 20; 
  // within this first group, the index is also the slot in headerFieldData
  final static int sourceDatabaseNameInd = 0;
  final static int commandTypeInd        = 1;
  final static int objectOwnerInd        = 2;
  final static int objectNameInd         = 3;
  final static int tagInd                = 4;
  final static int positionInd           = 5;
  final static int transactionIdInd      = 6;
  final static int sourceTimeInd         = 7;
  final static int scnInd                = 8;
  final static int cscnInd               = 9;

  // from here on down, the values are kept only in headerFieldLength
  final static int oldColumnNumberInd = 10;
  final static int newColumnNumberInd = 11;
  final static int attributeNumberInd = 12;
  final static int lowWaterMarkLengthInd = 13;
  final static int batchStatusInd = 14;
  final static int attributeCSIDInd = 15;
  final static int chunkDataFlagInd = 16;
  final static int commandTypeNumInd = 17;
  final static int stmtLengthInd = 18;
  final static int stmtColumnNumberInd = 19;


  
  /**
   * Zeroed at the start of each import, so any entry that import does not set reads as an empty
   * field or a zero count.
   */
  int[]      headerFieldLength = new int[Ub2BufLength]; //length of field value
  final static int InitialHeaderFieldLength = InitialColumnValueLength;
  /**
   * Each slot starts at 100 bytes; a longer value replaces the slot array rather than growing it,
   * and only the first headerFieldLength[i] bytes are meaningful.
   */
  byte[][]   headerFieldData = new byte[HeaderFieldNumber][InitialHeaderFieldLength]; 

  /**
   * Treated as an unsigned 64-bit word, converted through longToUB8 before any bit is tested.
   */
  long flag   = 0;

  // bit positions in flag
  final static int JAVA_LCR_FLAG_HAS_ID_KEY_ONLY     = 0;
  final static int JAVA_LCR_FLAG_STMT_LCR            = 1;
  final static int JAVA_LCR_FLAG_STMT_BIND_BY_POS    = 2;
  final static int JAVA_LCR_FLAG_DIRECT_PATH         = 3;
  final static int JAVA_LCR_FLAG_SEQ_LCR             = 4;
  
  // Attributes 
  short[]    attributeNameLength = new short[MaxAttributeNumber]; 
  /**
   * Attribute i's name bytes start at offset i*128, and attributeNameLength[i] gives how many are
   * valid.
   */
  byte[]     attributeName       = new byte[MaxAttributeNumber * MaxNameLength]; 
  short[]    attributeType       = new short[MaxAttributeNumber]; 
  short[]    attributeValueLength= new short[MaxAttributeNumber];
  /**
   * One growable value buffer per attribute; attributeValueLength[i] marks its valid bytes.
   */
  byte[][]   attributeValue      = new byte[MaxAttributeNumber][InitialColumnValueLength];

  
  /**
   * Only toString reads this, using the length stored at lowWaterMarkLengthInd.
   */
  byte[]     lowWaterMark        = new byte[MaxLowWaterMarkLength];

  // Column values
  private ColumnValueCache oldValues = new ColumnValueCache();
  private ColumnValueCache newValues = new ColumnValueCache();

  /**
   * Statement text bytes; when import replaces this array it calls RefreshArrayRefNative instead
   * of ReallocateCacheArrayNative.
   */
  byte[]            stmt = new byte[InitialColumnValueLength];
  private ColumnValueCache stmtValues = new ColumnValueCache();

  /**
   * Re-creates each array the field initializers already built, so a new cache starts with zeroed
   * buffers at their initial sizes.
   */
  DefaultRowLCRCache() {
    headerFieldLength = new int[Ub2BufLength]; //length of field value
    headerFieldData = new byte[HeaderFieldNumber][InitialHeaderFieldLength]; 
  
    flag   = 0;
  
    // Attributes 
    attributeNameLength = new short[MaxAttributeNumber]; 
    attributeName       = new byte[MaxAttributeNumber * MaxNameLength]; 
    attributeType       = new short[MaxAttributeNumber]; 
    attributeValueLength= new short[MaxAttributeNumber];
    attributeValue      = new byte[MaxAttributeNumber][InitialColumnValueLength];

    lowWaterMark        = new byte[MaxLowWaterMarkLength];

    // Column values
    oldValues = new ColumnValueCache();
    newValues = new ColumnValueCache();
  
    stmt = new byte[InitialColumnValueLength];
    stmtValues = new ColumnValueCache();
  }

  /**
   * Treats a as byte[][] and, if slot idx is shorter than len, replaces it with a zeroed array
   * twice len, dropping the old bytes; for example, a capacity of 100 with len 150 gives a
   * 300-byte slot and returns 300, otherwise the current capacity.
   */
  static int reserve(Object a, int idx, int len) { 
    byte[][] arrays = (byte[][])a; 
    if (arrays[idx].length < len) { arrays[idx] = new byte[2 * len]; return 2*len; }
    return arrays[idx].length; 
  } 
  /**
   * Unlike reserve, grows stmt to exactly len with no doubling, and the old contents are not kept.
   */
  int reserveArray(int len) {
    if (stmt.length < len) {
      stmt = new byte[len];
      return len;
    }
    return stmt.length;
  }

  /**
   * Reads a short as an unsigned 16-bit value; for example, (short)-1 gives 65535 and 100 stays
   * 100.
   */
  static int shortToUB2(short x){
    if(x >= 0) return x;
    return x + 65536;
  }

  /**
   * Inverse of shortToUB2 for 0 to 65535; for example, 40000 becomes -25536, which shortToUB2 maps
   * back to 40000.
   */
  static short uB2ToShort(int x){
    if(x <= 32767) return (short)x;
    return (short)(x - 65536);
  }
  
  // long -> UB8
  static BigInteger longToUB8(long x){
    if(x >= 0) return BigInteger.valueOf(x);
    return BigInteger.valueOf(x).add(BigInteger.ONE.shiftLeft(64));
  }
  
  // UB8 -> long
  static long uB8ToLong(BigInteger x){
    if(x.compareTo(BigInteger.ONE.shiftLeft(63)) < 0) return x.longValue();
    return x.subtract(BigInteger.ONE.shiftLeft(64)).longValue();
  }

  /**
   * Always returns a new array of exactly len bytes, so callers do not share the growable cache
   * buffers.
   */
  static byte[] copyByteArray(byte[] src, int start, int len) {
    byte[] dst = new byte[len];
    System.arraycopy(src, start, dst, 0, len);
    return dst;
  }
  
  // Export the cached data as a DefaultRowLCR
  DefaultRowLCR exportDefaultRowLCR() throws StreamsException {
    
    DefaultRowLCR lcr = new DefaultRowLCR(new String(headerFieldData[sourceDatabaseNameInd], 0,
                                                     headerFieldLength[sourceDatabaseNameInd]), /* sourceDatabaseName */
                                          new String(headerFieldData[commandTypeInd], 0, 
                                                     headerFieldLength[commandTypeInd]) /* commandType */, 
                                          new String(headerFieldData[objectOwnerInd], 0, 
                                                     headerFieldLength[objectOwnerInd]) /* objectOwner */, 
                                          new String(headerFieldData[objectNameInd], 0, 
                                                     headerFieldLength[objectNameInd]) /* objectName */, 
                                          new String(headerFieldData[transactionIdInd], 0, 
                                                     headerFieldLength[transactionIdInd]) /* transaction id */, 
                                          copyByteArray(headerFieldData[tagInd], 0,
                                                     headerFieldLength[tagInd]) /* tag */, 
                                          copyByteArray(headerFieldData[positionInd], 0,
                                                      headerFieldLength[positionInd]) /* position */,
                                          new DATE(copyByteArray(headerFieldData[sourceTimeInd], 0,
                                                                 headerFieldLength[sourceTimeInd])));

    // Only the value 1 sets the chunk flag; any other value leaves the default of the new LCR.
    if(headerFieldLength[chunkDataFlagInd] == 1) lcr.setChunkDataFlag(true);
    BigInteger bigFlag = longToUB8(flag);
    // Only the sequence and ID-key-only bits of flag reach the exported LCR.
    lcr.setSequenceLCRFlag(bigFlag.testBit(JAVA_LCR_FLAG_SEQ_LCR));
    lcr.setIDKeyColumnsOnly(bigFlag.testBit(JAVA_LCR_FLAG_HAS_ID_KEY_ONLY));

  // Attributes
    CharacterSet csid = CharacterSet.make(headerFieldLength[attributeCSIDInd]);

    // Attribute types converter C datatype ->Java object
    int attriTypeToProcess = 0;
    // Walks the stored attribute count and skips slots whose name length is 0.
    for (int i=0; i<headerFieldLength[attributeNumberInd];i++) {	 
      int nameLength = shortToUB2(attributeNameLength[i]);
      if(nameLength > 0) { // zeros means no value
        attriTypeToProcess = shortToUB2(attributeType[i]);
        // CHR, AFC and URI types all become CHAR values in the shared attribute character set.
        if(DTYCHR == attriTypeToProcess  || DTYAFC == attriTypeToProcess  
                 || DTYBURI == attriTypeToProcess ) {
          lcr.setAttribute(new String(attributeName, i*MaxNameLength, nameLength), 
                            new CHAR(copyByteArray(attributeValue[i], 0, 
                               shortToUB2(attributeValueLength[i])), csid));
        } else if(DTYNUM == attriTypeToProcess || DTYINT == attriTypeToProcess 
                || DTYFLT == attriTypeToProcess) {
          // NUM, INT and FLT types are all rebuilt as NUMBER from the raw bytes.
          lcr.setAttribute(new String(attributeName, i*MaxNameLength, nameLength), 
                           new NUMBER(copyByteArray(attributeValue[i], 0, 
                               shortToUB2(attributeValueLength[i]))));
        } else {
          // Any other attribute type aborts the whole export, naming the type code and the
          // attribute.
          throw new StreamsException("DefaultRowLCRCache.exportDefaultRowLCR " + "Unsupported attribute data type: "
                      + attriTypeToProcess + ", name: " + new String(attributeName, i*MaxNameLength, nameLength));
	}
      }
    }
  
    // The column counts and the command code stored by import or by native code drive both value
    // conversions.
    lcr.setOldValues(oldValues.exportColumnValue(headerFieldLength[oldColumnNumberInd], 
                                                 headerFieldLength[commandTypeNumInd]));
    lcr.setNewValues(newValues.exportColumnValue(headerFieldLength[newColumnNumberInd], 
                                                 headerFieldLength[commandTypeNumInd]));

    // The statement is always cleared on export; stmt and stmtValues are not read here.
    lcr.setStatement(null, null, false);

    return lcr;
  }
  
  // Import from RowLCR
  // ReallocateCacheArrayNative is called whenever a cached array is replaced by a larger one
  void importRowLCR(LCR lcr, long ctx, long lcrCachePtr) throws StreamsException {
    if (!(lcr instanceof RowLCR)) throw new StreamsException("Input lcr to importRowLCR is not a RowLCR");
    RowLCR rowLcr = (RowLCR)lcr;
    // Clears all 20 length entries, including the counts, so stale data from the previous LCR is
    // not read.
    for (int i=0; i<headerFieldLength.length; i++) headerFieldLength[i] = 0;
    
    // Each header field follows the same pattern: it takes the platform-default bytes, copies them
    // in place if they fit, and otherwise adopts the returned array itself and reports the slot
    // index and new length to native code.
    byte[] hold = rowLcr.getSourceDatabaseName().getBytes();
    headerFieldLength[sourceDatabaseNameInd] = hold.length;
    if (hold.length <= headerFieldData[sourceDatabaseNameInd].length)
      System.arraycopy(hold, 0, headerFieldData[sourceDatabaseNameInd], 0, hold.length);
    else {
      headerFieldData[sourceDatabaseNameInd] = hold;
      ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, sourceDatabaseNameInd, hold.length);
    }

    hold = rowLcr.getCommandType().getBytes();
    headerFieldLength[commandTypeInd] = hold.length;
    if (hold.length <= headerFieldData[commandTypeInd].length)
      System.arraycopy(hold, 0, headerFieldData[commandTypeInd], 0, hold.length);
    else {
      headerFieldData[commandTypeInd] = hold;
      ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, commandTypeInd, hold.length);
    }

    // Stores the numeric command code that later selects chunk handling for both column caches.
    headerFieldLength[commandTypeNumInd] = rowCommandType.get(rowLcr.getCommandType());
    
    // A null owner leaves the length at 0; the old bytes stay in the slot but are ignored.
    if(rowLcr.getObjectOwner() == null) {
      headerFieldLength[objectOwnerInd] = 0;
    } else { 
      hold = rowLcr.getObjectOwner().getBytes();
      headerFieldLength[objectOwnerInd]= hold.length;
      if (hold.length <= headerFieldData[objectOwnerInd].length)
        System.arraycopy(hold, 0, headerFieldData[objectOwnerInd], 0, hold.length);
      else {
        headerFieldData[objectOwnerInd] = hold;
        ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, objectOwnerInd, hold.length);
      }
    }
    if(rowLcr.getObjectName() == null) {
      headerFieldLength[objectNameInd] = 0;
    } else {
      hold = rowLcr.getObjectName().getBytes();
      headerFieldLength[objectNameInd] = hold.length;
      if (hold.length <= headerFieldData[objectNameInd].length)
        System.arraycopy(hold, 0, headerFieldData[objectNameInd], 0, hold.length);
      else {
        headerFieldData[objectNameInd] = hold;
        ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, objectNameInd, hold.length);
      }
    }
    // transaction ID
    hold = rowLcr.getTransactionId().getBytes();
    // The transaction id is stored as text bytes in header slot 6.
    headerFieldLength[transactionIdInd] = hold.length;
    if (hold.length <= headerFieldData[transactionIdInd].length)
      System.arraycopy(hold, 0, headerFieldData[transactionIdInd], 0, hold.length);
    else {
      headerFieldData[transactionIdInd] = hold;
      ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, transactionIdInd, hold.length);
    }

    // A null tag is stored as length 0; otherwise the raw tag bytes are kept as they are.
    byte[] btag = rowLcr.getTag();
    headerFieldLength[tagInd] = btag==null?0:btag.length;
    if(btag != null) {
      if (btag.length <= headerFieldData[tagInd].length)
        System.arraycopy(btag, 0, headerFieldData[tagInd], 0, btag.length);
      else {
        headerFieldData[tagInd] = btag;
        ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, tagInd, btag.length);
      }
    }

    // The position bytes are stored raw; on growth the slot holds the array returned by
    // getPosition.
    hold = rowLcr.getPosition();
    headerFieldLength[positionInd] = hold.length;
    if (hold.length <= headerFieldData[positionInd].length)
      System.arraycopy(hold, 0, headerFieldData[positionInd], 0, hold.length);
    else {
      headerFieldData[positionInd] = hold;
      ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, positionInd, hold.length);
    }

    // Source time is stored as its DATE byte form, which exportDefaultRowLCR wraps back into a
    // DATE.
    hold = rowLcr.getSourceTime().getBytes();
    headerFieldLength[sourceTimeInd] = hold.length;
    if (hold.length <= headerFieldData[sourceTimeInd].length)
      System.arraycopy(hold, 0, headerFieldData[sourceTimeInd], 0, hold.length);
    else {
      headerFieldData[sourceTimeInd] = hold;
      ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_HEADER, sourceTimeInd, hold.length);
    }

   
    // chunkDataFlag
    headerFieldLength[chunkDataFlagInd] = rowLcr.hasChunkData() ? 1 : 0;

    // Normally, flag is derived from RowLCR
    if(rowLcr instanceof DefaultRowLCR) {
      // Only a DefaultRowLCR carries the sequence and ID-key-only bits; any other RowLCR gets flag
      // 0.
      DefaultRowLCR defaultLcr = (DefaultRowLCR) rowLcr;  
      // Builds the flag bits in a BigInteger before converting them back to a signed long.
      BigInteger bigFlag = BigInteger.ZERO;
      if(defaultLcr.isSequenceLCR()) bigFlag = bigFlag.setBit(JAVA_LCR_FLAG_SEQ_LCR);
      if(defaultLcr.hasIDKeyColumnsOnly()) bigFlag = bigFlag.setBit(JAVA_LCR_FLAG_HAS_ID_KEY_ONLY);
      if(defaultLcr.isStatementLCR()) ;
      flag = uB8ToLong(bigFlag);
    } else flag = 0;

    // Attributes
    if(rowLcr instanceof AbstractLCR) {
      AbstractLCR abLcr = (AbstractLCR)rowLcr;
      // The attribute count comes from getNumAttributes, and each index is written into the
      // 12-slot arrays.
      headerFieldLength[attributeNumberInd] = abLcr.getNumAttributes();
      for (int i=0; i<headerFieldLength[attributeNumberInd]; i++) {
        String name = abLcr.getAttributeName(i); 
        // An empty or null attribute name aborts the import, because a name length of 0 means an
        // unused slot on export.
        if(null == name || name.length() == 0) 
          throw new StreamsException("Null or length 0 attribute name " + i); 
        byte[] bytes = name.getBytes();
        // Name bytes go into the fixed slot at i*128, with their length stored as an unsigned
        // short.
        attributeNameLength[i] = uB2ToShort(bytes.length);
        System.arraycopy(bytes, 0, attributeName, i * MaxNameLength, bytes.length);
        Datum value = abLcr.getAttributeValue(i);
        // A null value only zeroes the length; the type slot keeps whatever it held before.
        if(null == value) attributeValueLength[i] = 0;
        else {
          // Only CHAR and NUMBER attribute values are accepted, recorded as the CHR and NUM type
          // codes.
          if(value instanceof CHAR) attributeType[i] = uB2ToShort(DTYCHR);
          else if(value instanceof NUMBER) attributeType[i] = uB2ToShort(DTYNUM);
          else throw new StreamsException("Unsupported attribute value(" + i + ") type.");

          bytes = value.getBytes();
          attributeValueLength[i] = uB2ToShort(bytes.length);

          // A value longer than its slot replaces the slot with the value's own bytes, and native
          // code is told the attribute index and new length.
          if (attributeValue[i].length < bytes.length) {
             attributeValue[i] = bytes;
             ReallocateCacheArrayNative(ctx, lcrCachePtr, KNJ_REALLOCATE_ATTRIBUTE, i, bytes.length);
          } else System.arraycopy(bytes, 0, attributeValue[i], 0, bytes.length);
        }
      }
    } else headerFieldLength[attributeNumberInd] = 0;

    // Null old or new values are stored as a count of 0, and the cache arrays are left untouched.
    ColumnValue[] values = rowLcr.getOldValues();
    headerFieldLength[oldColumnNumberInd] = values==null?0:values.length;
    if(values != null) oldValues.importColumnValue(values, ctx, lcrCachePtr, KNJ_REALLOCATE_COLUMNVALUE_OLD, 
                                                   headerFieldLength[commandTypeNumInd]);
 
    values = rowLcr.getNewValues();
    headerFieldLength[newColumnNumberInd] = values==null?0:values.length;
    if(values != null) newValues.importColumnValue(values, ctx, lcrCachePtr, KNJ_REALLOCATE_COLUMNVALUE_NEW, 
                                                   headerFieldLength[commandTypeNumInd]);  

    // Statement and binds
    if(rowLcr instanceof DefaultRowLCR) {
      // Statement text and binds are taken only from a DefaultRowLCR.
      DefaultRowLCR defaultLcr = (DefaultRowLCR) rowLcr;  

      // Statement text is stored only for statement LCRs, and a longer statement swaps in its own
      // bytes and refreshes the native reference.
      if(defaultLcr.isStatementLCR()) {
        hold = defaultLcr.getStatement(false).getBytes();
        headerFieldLength[stmtLengthInd] = hold.length;
        if (hold.length <= stmt.length)
          System.arraycopy(hold, 0, stmt, 0, hold.length);
        else {
          stmt = hold;
          RefreshArrayRefNative(ctx, lcrCachePtr, hold.length);
        }
      }

      // Binds are imported for any DefaultRowLCR, with their count stored at stmtColumnNumberInd.
      values = defaultLcr.getBinds();
      headerFieldLength[stmtColumnNumberInd] = values==null?0:values.length;
      if(values != null) stmtValues.importColumnValue(values, ctx, lcrCachePtr, KNJ_REALLOCATE_COLUMNVALUE_STMT, 
                                                   headerFieldLength[commandTypeNumInd]);  
    }
 }

  /**
   * Formats len bytes from start as hex separated by spaces, for example [a 1f]; because bytes
   * widen as signed ints, 0x80 prints as ffffff80, and a len of 0 or less gives [].
   */
  static String byteArrayToString(byte[] array, int start, int len) {
    if(len <= 0) return "[]";
    StringBuffer sb =  new StringBuffer();
    sb.append("[" + Integer.toHexString(array[start]));
    for(int i = 1; i < len; i++) {
      sb.append(" " + Integer.toHexString(array[start + i]));
    }
    sb.append("]");
    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("DefaultRowLCRCache:\n");
    sb.append("Fetch low watermark: Len: " + headerFieldLength[lowWaterMarkLengthInd] + 
              " : " + byteArrayToString(lowWaterMark, 0, headerFieldLength[lowWaterMarkLengthInd]) + "\n");
    sb.append("batch status: " + headerFieldLength[batchStatusInd] + "\n");
    sb.append("chunkDataFlag: " + headerFieldLength[chunkDataFlagInd] + "\n");
    sb.append("command type number: " + headerFieldLength[commandTypeNumInd] + "\n");
    sb.append("Header fields:\n");
    for (int i=0; i<HeaderFieldNumber; i++) {
      sb.append("(" + i  + "): Len: " + headerFieldLength[i] + 
                ", data: " + byteArrayToString(headerFieldData[i], 0, headerFieldLength[i]) + "\n");
    }
    sb.append("lcr flag: 0x" + Long.toString(flag, 16) + "\n");

    sb.append("Attributes(num = " + headerFieldLength[attributeNumberInd] + 
              ", csid = " + headerFieldLength[attributeCSIDInd] + "):\n");
    for(int i = 0; i < headerFieldLength[attributeNumberInd];i++) {
      sb.append("(" + i + "): " + 
                "Name-Len: " + attributeNameLength[i] + 
                ", Name: " + byteArrayToString(attributeName, i * MaxNameLength, shortToUB2(attributeNameLength[i])) +
                ", Type: " + attributeType[i] +
                ", Value-Len: " + attributeValueLength[i] + 
                ", Value: " +  byteArrayToString(attributeValue[i], 0, shortToUB2(attributeValueLength[i])) + "\n");
    }

    sb.append("Old column value:\n" + oldValues.toString(headerFieldLength[oldColumnNumberInd]));
    sb.append("\nNew column value:\n" + newValues.toString(headerFieldLength[newColumnNumberInd]));

    // The statement part is printed only when the statement bit is set in flag.
    if(longToUB8(flag).testBit(JAVA_LCR_FLAG_STMT_LCR)) {
      sb.append("stmt Len: " + headerFieldLength[stmtLengthInd] + 
                ", data: " + byteArrayToString(stmt, 0, headerFieldLength[stmtLengthInd]) + "\n");
      sb.append("\nStatement column value:\n" + stmtValues.toString(headerFieldLength[stmtColumnNumberInd]));
    }
    return sb.toString();
  }

  /**
   * Holds up to MaxColumnNumber columns in parallel arrays indexed by column position, with each
   * name at offset i*384 in columnName.
   */
  private class ColumnValueCache {
    short[]   columnNameLength = new short[MaxColumnNumber];
    byte[]    columnName = new byte[MaxColumnNumber * MaxNameLength3X];
    short[]   columnValueLength = new short[MaxColumnNumber];
    byte[][]  columnValue = new byte[MaxColumnNumber][InitialColumnValueLength];
    short[]   csid = new short[MaxColumnNumber];
    short[]   columnType = new short[MaxColumnNumber];
    /**
     * Unsigned 64-bit words of JAVA_LCR_COLUMN_* bits, assembled by importColumnValue and decoded
     * by exportColumnValue.
     */
    long[]    columnFlag = new long[MaxColumnNumber]; /* JAVA_LCR_COLUMN_* bits */
    long[]    lobOffset = new long[MaxColumnNumber]; /* ub8 */
    long[]    lobSize = new long[MaxColumnNumber]; /* ub8 */
    /**
     * Written on import; exportColumnValue derives the chunk type again from the type and flag
     * bits instead.
     */
    int[]     columnChunkType = new int[MaxColumnNumber];

    private ColumnValueCache() {
      columnNameLength = new short[MaxColumnNumber];
      columnName = new byte[MaxColumnNumber * MaxNameLength3X];
      columnValueLength = new short[MaxColumnNumber];
      columnValue = new byte[MaxColumnNumber][InitialColumnValueLength];
      csid = new short[MaxColumnNumber];
      columnType = new short[MaxColumnNumber];
      columnFlag = new long[MaxColumnNumber];
      lobOffset = new long[MaxColumnNumber];
      lobSize = new long[MaxColumnNumber];
      columnChunkType = new int[MaxColumnNumber];
    }

    // Chunk type from the column data type and flag bits; 0 when none applies
    private int getChunkType(int columnType, BigInteger flag) {
      if(DTYBIN == columnType) {
        if (flag.testBit(JAVA_LCR_COLUMN_LOB_DATA)) {
          if(flag.testBit(JAVA_LCR_COLUMN_NCLOB)) return 3;
          else if(flag.testBit(JAVA_LCR_COLUMN_AL16UTF16)) return 1;
          else return 2;
        } else {
          if(flag.testBit(JAVA_LCR_COLUMN_XML_DATA)) return 4;
          else if(flag.testBit(JAVA_LCR_COLUMN_LONG_DATA)) return 6;
        }
      } else {
        if (flag.testBit(JAVA_LCR_COLUMN_LOB_DATA)) {
          if(flag.testBit(JAVA_LCR_COLUMN_NCLOB)) return 3;
          return 1;
        } else {
          if(flag.testBit(JAVA_LCR_COLUMN_XML_DATA)) return 4;
          else if(flag.testBit(JAVA_LCR_COLUMN_LONG_DATA)) return 5;
        }
      }
      return 0;
    }

    /**
     * Rebuilds columnNumber values from slots 0 to columnNumber-1; cmdTypeNum decides whether the
     * last-chunk bit is honoured.
     */
    private ColumnValue[] exportColumnValue(int columnNumber, int cmdTypeNum) throws StreamsException {
      // A zero or negative count gives an empty array, not null.
      if(columnNumber <= 0) return new ColumnValue[0];
      Datum datum = null;
      ColumnValue[]  columnVal= new ColumnValue[columnNumber]; 

      for(int i = 0; i < columnNumber; i++) {
        // ColumnName
        String cname = new String(columnName, i * MaxNameLength3X, 
                                  shortToUB2(columnNameLength[i]));

        // ColumnData
        int clen = shortToUB2(columnValueLength[i]);
        int ctype = shortToUB2(columnType[i]);

        // A stored length of 0 gives a null datum whatever the type, but the type code is still
        // passed to DefaultColumnValue.
        if(clen != 0) {
          // Each type code maps to one Datum class; CHAR and AFC use the column's own character
          // set id, and an unknown code fails the whole export.
          switch(ctype) {
            // Char
            case DTYCHR:
            case DTYAFC:
              datum = new CHAR(copyByteArray(columnValue[i], 0, clen), 
                               CharacterSet.make(shortToUB2(csid[i])));
              break;
            case DTYFLT:
            case DTYINT:
            case DTYNUM:
              datum = new NUMBER(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYDAT:
              datum = new DATE(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYBIN:
              datum = new RAW(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYIBFLOAT:
              datum = new BINARY_FLOAT(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYIBDOUBLE:
              datum = new BINARY_DOUBLE(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYSTAMP:
              datum = new TIMESTAMP(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYSTZ:
              datum = new TIMESTAMPTZ(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYIYM:
              datum = new INTERVALYM(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYIDS:
              datum = new INTERVALDS(copyByteArray(columnValue[i], 0, clen));
              break;
            case DTYSITZ:
              datum = new TIMESTAMPLTZ(copyByteArray(columnValue[i], 0, clen));
              break;
            default:
              throw new StreamsException("wrong column data type, column: " + i + ", type = " + ctype);
          }
        } else datum = null;

        // colFlag
        BigInteger bigFlag = longToUB8(columnFlag[i]);

        // If it is a chunk
        if(KNJLCR_LOBLONGXML_COLUMN(bigFlag)) {
          // Offset and size go to BigInteger from the stored long values as they are.
          columnVal[i] = new DefaultChunkColumnValue(cname, datum, getChunkType(ctype, bigFlag),
                                                     BigInteger.valueOf(lobOffset[i]), BigInteger.valueOf(lobSize[i]));
          // The last-chunk bit is honoured only for the LOB erase, write and trim commands,
          // matching the rule import applies when it sets the bit.
          if(bigFlag.testBit(JAVA_LCR_COLUMN_LAST_CHUNK) && 
             (cmdTypeNum == KNGLROW_OPNUM_LOB_ERASE || 
              cmdTypeNum == KNGLROW_OPNUM_LOB_WRITE ||
              cmdTypeNum == KNGLROW_OPNUM_LOB_TRIM)) {
            ((DefaultChunkColumnValue)columnVal[i]).setLastChunk(true);
          }
          if(bigFlag.testBit(JAVA_LCR_COLUMN_EMPTY_LOB)) {
            ((DefaultChunkColumnValue)columnVal[i]).setEmptyChunk(true);
          }
          if(bigFlag.testBit(JAVA_LCR_COLUMN_XML_DIFF)) {
            ((DefaultChunkColumnValue)columnVal[i]).setXMLDiff(true);
          }
          // For XML chunks the csid slot holds the chunk's character set id rather than a CHAR's
          // id.
          if(bigFlag.testBit(JAVA_LCR_COLUMN_XML_DATA)) {
            ((DefaultChunkColumnValue)columnVal[i]).setCharSetId(shortToUB2(csid[i]));
          }
        } else {
          // Non-chunk columns keep the stored type code, so a null value still reports its data
          // type.
          columnVal[i] = new DefaultColumnValue(cname, datum, ctype); 
        }
        // tde
        columnVal[i].setTDEFlag(bigFlag.testBit(JAVA_LCR_COLUMN_ENCRYPTED));

        // 32k data
        columnVal[i].set32kData(bigFlag.testBit(JAVA_LCR_COLUMN_32K_DATA));
      }
      // Every element is filled, and both chunk and plain values also get the encryption and 32k
      // bits set from the flag word.
      return columnVal;
    }

    /**
     * Overwrites slots 0 to columnVal.length-1; reallocateType tells native code which of the
     * three caches a replaced value slot belongs to.
     */
    private void importColumnValue(ColumnValue[] columnVal, long ctx, long lcrCachePtr, 
                                   int reallocateType, int cmdTypeNum) throws StreamsException {
      // The array length must stay below MaxColumnNumber, or the per-column slot writes go past
      // the arrays.
      int length = columnVal.length;
      Datum datum = null;

      for (int i = 0; i < length; i++) {
        // Null elements are rejected
        if (columnVal[i] == null) throw new StreamsException(
               "ColumnValueCache.importColumnValue: column value element "+i+" is null");

        // Names must be non-null, and their platform-default byte length must be 1 to 384 so that
        // they fit the fixed name slot.
        if (columnVal[i].getColumnName() == null) throw new StreamsException(
               "ColumnValueCache.importColumnValue: column name "+i+" is null");
        byte[] name = columnVal[i].getColumnName().getBytes();
        if (name.length == 0 || name.length > MaxNameLength3X) throw new StreamsException(
               "ColumnValueCache.importColumnValue: length "+name.length+" of column name "+i+" is out of range");

        columnNameLength[i] = uB2ToShort(name.length);
        System.arraycopy(name, 0, columnName, i * MaxNameLength3X, name.length);
        
        // Flag bits collect in f and are stored in columnFlag only after the type and chunk rules
        // below have added theirs.
        BigInteger f = BigInteger.ZERO;
        if(columnVal[i].getTDEFlag()) f = f.setBit(JAVA_LCR_COLUMN_ENCRYPTED);
        if(columnVal[i].is32kData()) f = f.setBit(JAVA_LCR_COLUMN_32K_DATA);

        boolean isChunk = (columnVal[i] instanceof ChunkColumnValue);

        datum = columnVal[i].getColumnData();
        // A null datum stores length 0 and takes its type from getColumnDataType, which export
        // passes back through DefaultColumnValue.
        if(datum == null) {
          columnValueLength[i] = uB2ToShort(0);
          columnType[i] = uB2ToShort(columnVal[i].getColumnDataType());
        } else {
          // The shared bytes are used for the length and the in-place copy; on growth the slot
          // takes a separate copy from getBytes.
          byte[] bytes = datum.shareBytes();
          columnValueLength[i] = uB2ToShort(bytes.length);

          // Growth hands native code this column index and the new length for the cache chosen by
          // reallocateType.
          if(columnValue[i].length < bytes.length) { // Allocate more space
            columnValue[i] = datum.getBytes();
            ReallocateCacheArrayNative(ctx, lcrCachePtr, reallocateType, i, bytes.length);
          } else System.arraycopy(bytes, 0, columnValue[i], 0, bytes.length);

          if(datum instanceof CHAR) {
            // Records the CHAR's character set id; with id 2000 on a chunk of type 1 or 3, the
            // value is marked AL16UTF16 and stored as BIN so that getChunkType can recover the
            // chunk type on export.
            int theCsid = ((CHAR) datum).oracleId();
            csid[i] = uB2ToShort(theCsid);
            if(isChunk && theCsid == 2000 && (((ChunkColumnValue)columnVal[i]).getChunkType() == 1
                                              || ((ChunkColumnValue)columnVal[i]).getChunkType() == 3)) {
               f = f.setBit(JAVA_LCR_COLUMN_AL16UTF16);
               columnType[i] = uB2ToShort(DTYBIN);
            } else columnType[i] = uB2ToShort(DTYCHR);
          }
          else if(datum instanceof NUMBER) columnType[i] = uB2ToShort(DTYNUM);
          else if(datum instanceof DATE) columnType[i] = uB2ToShort(DTYDAT);
          else if(datum instanceof RAW) columnType[i] = uB2ToShort(DTYBIN);
          else if(datum instanceof TIMESTAMP)  columnType[i] = uB2ToShort(DTYSTAMP);
          else if(datum instanceof TIMESTAMPTZ) columnType[i] = uB2ToShort(DTYSTZ);
          else if(datum instanceof TIMESTAMPLTZ) columnType[i] = uB2ToShort(DTYSITZ);
          else if(datum instanceof INTERVALYM)  columnType[i] = uB2ToShort(DTYIYM);
          else if(datum instanceof INTERVALDS)  columnType[i] = uB2ToShort(DTYIDS);
          else if(datum instanceof BINARY_DOUBLE) columnType[i] = uB2ToShort(DTYIBDOUBLE);
          else if(datum instanceof BINARY_FLOAT)  columnType[i] = uB2ToShort(DTYIBFLOAT);
          else throw new StreamsException("Unsupported data type for column " + i);
        }

        if(isChunk) { 
          ChunkColumnValue chunkValue = (ChunkColumnValue)columnVal[i]; 
  
          // Offset and size are taken only for LOB erase, write and trim, with null read as 0;
          // other commands leave these slots unchanged.
          if(cmdTypeNum == KNGLROW_OPNUM_LOB_ERASE || cmdTypeNum == KNGLROW_OPNUM_LOB_WRITE
             || cmdTypeNum == KNGLROW_OPNUM_LOB_TRIM) {
            BigInteger bofst = chunkValue.getChunkOffset();
            if(bofst == null) bofst = BigInteger.ZERO;
            lobOffset[i] = uB8ToLong(bofst);
            BigInteger bsize = chunkValue.getChunkOperationSize();
            if(bsize == null) bsize = BigInteger.ZERO;
            lobSize[i] = uB8ToLong(bsize);
          }

          // Chunk types 1, 2 and 3 set the LOB bit, with 3 adding NCLOB; 4 sets XML data; 5 and 6
          // both set LONG, which export tells apart by the BIN column type; any other type is
          // rejected.
          int ctype = chunkValue.getChunkType();
          if(ctype == 1) {
            f = f.setBit(JAVA_LCR_COLUMN_LOB_DATA); 
          } else if(ctype == 3) {
            f = f.setBit(JAVA_LCR_COLUMN_LOB_DATA); 
            f = f.setBit(JAVA_LCR_COLUMN_NCLOB);
          } else if(ctype == 2) {
            f = f.setBit(JAVA_LCR_COLUMN_LOB_DATA);
          } else if (ctype == 4) {
            f = f.setBit(JAVA_LCR_COLUMN_XML_DATA);
          } else if (ctype == 5) {
            f = f.setBit(JAVA_LCR_COLUMN_LONG_DATA);
          } else if (ctype == 6) {
            f = f.setBit(JAVA_LCR_COLUMN_LONG_DATA);
          } else {
            throw new StreamsException("Invalid chunk type " + ctype + " for column " + i);
          }
          if(chunkValue.isLastChunk() && 
             (cmdTypeNum == KNGLROW_OPNUM_LOB_ERASE || 
              cmdTypeNum == KNGLROW_OPNUM_LOB_WRITE ||
              cmdTypeNum == KNGLROW_OPNUM_LOB_TRIM)) {
            f = f.setBit(JAVA_LCR_COLUMN_LAST_CHUNK);
          }
          if(chunkValue.isEmptyChunk()) {
            f = f.setBit(JAVA_LCR_COLUMN_EMPTY_LOB);
          }
          if(chunkValue.isXMLDiff()) {
            f = f.setBit(JAVA_LCR_COLUMN_XML_DIFF);
          }
          // XML chunks take their csid from the chunk's own character set id, replacing any id
          // recorded from a CHAR datum.
          if(ctype == 4) {
            csid[i] = uB2ToShort(chunkValue.getCharSetId());
          }
          columnChunkType[i] = uB2ToShort(ctype);
        }
        // The unsigned flag word is stored as a signed long, read back through longToUB8.
        columnFlag[i] = uB8ToLong(f);
      }

    }
   
    /**
     * Prints the first columnNumber slots, with names and values shown in hex up to their stored
     * lengths.
     */
    String toString(int columnNumber) {
      StringBuffer sb = new StringBuffer();
      sb.append("ColumnValueCache: columnNumber = " + columnNumber + "\n");
      for(int i = 0; i < columnNumber; i++) {
        sb.append("(" + i + ") type" + columnType[i] + " csid" + csid[i] + " flag:0x"+ Long.toString(columnFlag[i], 16) + 
                  " lOffset: " + lobOffset[i] + " lSize: " + lobSize[i] + " namel" + columnNameLength[i] + " name" + 
                  byteArrayToString(columnName, i * MaxNameLength3X, shortToUB2(columnNameLength[i])) + 
                  " valuel" + columnValueLength[i] + " value" + 
                  byteArrayToString(columnValue[i], 0, shortToUB2(columnValueLength[i])) + "\n");
      }
      sb.append("\n");
      return sb.toString();
    }
  }

  /**
   * Called right after import swaps in a larger array, so the native side can pick up the new
   * reference; it is synchronized on this cache instance.
   */
  private synchronized native void ReallocateCacheArrayNative(long ctx, long lcrCachePtr, int reallocType, 
                                                              int rIndex, int newCapacity) throws StreamsException;
  /**
   * Called after stmt is replaced by a longer statement; import does not use its int return value.
   */
  private synchronized native int RefreshArrayRefNative(long ctx, long lcrCachePtr, int newLength) throws StreamsException;
  
}
