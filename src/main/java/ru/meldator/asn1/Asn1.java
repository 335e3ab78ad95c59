/*
 * Static DER helpers shared by the reader and writer. decode turns a whole byte array into a typed
 * value by calling that type's reader constructor. encode wraps content bytes in an identifier and
 * a definite length. The object-identifier pair converts between dotted text and base-128 content,
 * and writeBase128 is the big-endian 7-bit group encoder used both for high tag numbers and for
 * arcs.
 */
package ru.meldator.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;

import ru.meldator.oid.ObjectIdentifier;

/**
 * DER helpers.
 */
public final class Asn1 {

    private Asn1() {
    }

    /**
     * Builds an object of the given type, which has a public constructor taking an {@link Asn1Reader},
     * from the DER bytes; no data may follow what the type reads.
     */
    public static <T> T decode(byte[] encoded, Class<T> type) throws IOException {

        if (encoded == null) {
            throw new IllegalArgumentException("{encoded} is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("{type} is null");
        }

        Constructor<T> constructor;
        try {
            constructor = type.getConstructor(Asn1Reader.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(String.format("%s can not be read from DER", type.getName()), e);
        }

        Asn1Reader reader = new Asn1Reader(new ByteArrayInputStream(encoded));
        T value;
        try {
            value = constructor.newInstance(reader);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException)cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new Asn1Exception(cause);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        // close throws Asn1Exception when bytes remain after the value, so trailing data fails the
        // whole decode.
        reader.close();

        return value;
    }

    static byte[] encode(Asn1Tag tag, boolean constructed, byte[] content) {

        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 8);

        // The class goes in the top two bits from the enum ordinal (UNIVERSAL 0 to PRIVATE 3), and
        // 0x20 marks a constructed element; for example, SEQUENCE 16 constructed gives 0x30.
        int identifier = (tag.type.ordinal() << 6) | (constructed ? 0x20 : 0);
        // Numbers up to 30 fit in the low five bits; larger ones use 0x1f followed by base-128
        // groups.
        if (tag.number < 0x1f) {
            out.write(identifier | tag.number);
        } else {
            out.write(identifier | 0x1f);
            writeBase128(out, BigInteger.valueOf(tag.number));
        }

        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            // Counts the bytes the length needs; for example, 300 has 9 bits, needs 2 octets and
            // is written 0x82 0x01 0x2c.
            int octets = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) {
                // write keeps only the low eight bits of each shifted value.
                out.write(length >>> (8 * i));
            }
        }

        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    static byte[] encodeObjectIdentifier(ObjectIdentifier identifier) {

        String[] arcs = identifier.toString().split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Needs at least two arcs, and the first two combine as 40*first+second; for example,
        // 1.2.840 encodes 42, then 840 as 0x86 0x48.
        writeBase128(out, new BigInteger(arcs[1]).add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0]))));
        for (int i = 2; i < arcs.length; i++) {
            writeBase128(out, new BigInteger(arcs[i]));
        }

        return out.toByteArray();
    }

    static ObjectIdentifier decodeObjectIdentifier(byte[] content) throws Asn1Exception {

        // An empty content, or a last byte with the continuation bit set, would leave an arc
        // unfinished.
        if (content.length == 0 || (content[content.length - 1] & 0x80) != 0) {
            throw new Asn1Exception("malformed object identifier");
        }

        StringBuilder builder = new StringBuilder();
        BigInteger value = BigInteger.ZERO;
        for (byte b : content) {
            value = value.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) != 0) {
                continue;
            }
            if (builder.length() == 0) {
                // Below 80 the first arc is 0 or 1; otherwise it is 2 and the rest goes to the
                // second arc. For example, 42 gives 1.2 and 100 gives 2.20.
                int first = value.compareTo(BigInteger.valueOf(80)) < 0 ? value.intValue() / 40 : 2;
                builder.append(first).append('.').append(value.subtract(BigInteger.valueOf(40L * first)));
            } else {
                builder.append('.').append(value);
            }
            value = BigInteger.ZERO;
        }

        return new ObjectIdentifier(builder.toString());
    }

    private static void writeBase128(ByteArrayOutputStream out, BigInteger value) {
        // There is at least one group, so zero encodes as a single 0x00; 840 has 10 bits and gives
        // 2 groups.
        int groups = Math.max(1, (value.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int group = value.shiftRight(7 * i).intValue() & 0x7f;
            // Every group except the last carries the 0x80 continuation bit.
            out.write(i == 0 ? group : group | 0x80);
        }
    }
}
