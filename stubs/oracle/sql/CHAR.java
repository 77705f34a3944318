// Stand-in for Oracle JDBC's oracle.sql.CHAR: text bytes in a character set,
// read as UTF-16 for csid 2000 (AL16UTF16) and as UTF-8 otherwise.
package oracle.sql;

import java.nio.charset.StandardCharsets;

public class CHAR extends Datum {
    private final CharacterSet charSet;

    public CHAR(byte[] bytes, CharacterSet charSet) {
        super(bytes);
        this.charSet = charSet;
    }

    public int oracleId() {
        return charSet.id;
    }

    public String toString() {
        return new String(shareBytes(), 2000 == charSet.id ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    }
}
