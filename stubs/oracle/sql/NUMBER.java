// Stand-in for Oracle JDBC's oracle.sql.NUMBER: the number held as its decimal text.
package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class NUMBER extends Datum {
    /**
     * In this stub the bytes are read as ASCII decimal text, unlike Oracle JDBC, where they hold
     * the database's internal NUMBER format. Real NUMBER bytes passed here make longValue throw
     * NumberFormatException.
     */
    public NUMBER(byte[] bytes) {
        super(bytes);
    }

    public NUMBER(long value) {
        super(Long.toString(value).getBytes(StandardCharsets.US_ASCII));
    }

    private BigDecimal decimal() {
        return new BigDecimal(new String(shareBytes(), StandardCharsets.US_ASCII));
    }

    public long longValue() {
        return decimal().longValue();
    }

    public double doubleValue() {
        return decimal().doubleValue();
    }
}
