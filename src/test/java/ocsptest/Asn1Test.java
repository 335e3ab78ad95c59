/*
 * Unit tests for the ASN.1 reader and writer. One test feeds hand-built bytes and expects
 * Asn1Exception for a wrong tag, a truncated element, and data left unread at close. The other
 * writes nested constructed elements, compares the exact encoding, and reads the same structure
 * back.
 */
package ocsptest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import ru.meldator.asn1.Asn1Exception;
import ru.meldator.asn1.Asn1Reader;
import ru.meldator.asn1.Asn1Tag;
import ru.meldator.asn1.Asn1Tags;
import ru.meldator.asn1.Asn1Writer;

class Asn1Test {

    /**
     * Takes int literals, so values above 0x7f need no cast at each call; each value is narrowed
     * to its low eight bits.
     */
    private static Asn1Reader reader(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte)bytes[i];
        }
        return new Asn1Reader(new ByteArrayInputStream(data));
    }

    @Test
    void refusesAWrongTagATruncatedElementAndDataLeftOver() throws Exception {
        Asn1Reader octetString = reader(0x04, 0x01, 0x05);
        assertThrows(Asn1Exception.class, () -> octetString.readInteger(Asn1Tags.INTEGER_TAG));

        assertThrows(Asn1Exception.class, () -> reader(0x02, 0x03, 0x01).readInteger(Asn1Tags.INTEGER_TAG));

        Asn1Reader twoIntegers = reader(0x02, 0x01, 0x01, 0x02, 0x01, 0x02);
        assertEquals(1, twoIntegers.readInteger(Asn1Tags.INTEGER_TAG));
        // The second integer is never read, so close must refuse the data left over.
        assertThrows(Asn1Exception.class, twoIntegers::close);
    }

    @Test
    void taggedWriterCompletesItselfIntoItsParentInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Asn1Writer writer = new Asn1Writer(out);
        Asn1Writer sequence = writer.writeConstructed(Asn1Tags.SEQUENCE_TAG);
        // Opens a context-specific element with tag number 2 inside the outer sequence, and a
        // sequence inside that.
        Asn1Writer inner = sequence.writeConstructed(Asn1Tag.Type.CONTEXT, 2, 1).writeConstructed(Asn1Tags.SEQUENCE_TAG);
        inner.writeBigInteger(Asn1Tags.INTEGER_TAG, BigInteger.valueOf(5));
        // inner is closed before the next write to sequence, so its bytes land in the parent ahead
        // of the integer 7; the expected array depends on this order.
        inner.close();
        sequence.writeBigInteger(Asn1Tags.INTEGER_TAG, BigInteger.valueOf(7));
        sequence.close();
        writer.close();

        assertArrayEquals(new byte[] {0x30, 0x0a, (byte)0xa2, 0x05, 0x30, 0x03, 0x02, 0x01, 0x05, 0x02, 0x01, 0x07}, out.toByteArray());

        // Reads the same nesting back, and the final close on the outer sequence confirms nothing
        // is left after the integer 7.
        Asn1Reader read = new Asn1Reader(new ByteArrayInputStream(out.toByteArray())).readConstructed(Asn1Tags.SEQUENCE_TAG);
        assertTrue(read.hasNext(Asn1Tag.Type.CONTEXT, 2));
        assertEquals(5, read.readConstructed(1).readConstructed(Asn1Tags.SEQUENCE_TAG).readInteger(Asn1Tags.INTEGER_TAG));
        assertEquals(7, read.readInteger(Asn1Tags.INTEGER_TAG));
        read.close();
    }
}
