/*
 * Pull-based DER parser. peek reads and buffers one element header (tag and definite length), and
 * next consumes the content after checking the tag, so hasNext can test the coming tag without
 * losing data. The readConstructed methods copy one element's content into a new byte stream and
 * return a child reader over it, optionally limited to a count of elements. The typed readers all
 * go through next. Attached listeners receive the raw header and content of each element consumed,
 * and close checks that nothing was left unread.
 */
package ru.meldator.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.meldator.oid.ObjectIdentifier;

/**
 * Reads DER elements one after another from a stream.
 */
public final class Asn1Reader {

    /**
     * Requires all six fields down to the seconds plus the Z suffix; a local time or an offset
     * does not match.
     */
    private static final Pattern GENERALIZED_TIME = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(?:\\.(\\d+))?Z");

    private final InputStream in;

    private final List<OutputStream> listeners = new ArrayList<OutputStream>();

    // how many elements may still be read, -1 without a limit
    private int remaining;

    // header of the next element, read ahead
    private byte[] nextHeader;

    /**
     * nextTag and nextLength only have meaning while nextHeader is not null.
     */
    private Asn1Tag nextTag;

    private int nextLength;

    public Asn1Reader(InputStream in) {
        this(in, -1);
    }

    /**
     * With a count of 0, peek reports no element at once even if bytes remain; close would still
     * find those bytes.
     */
    private Asn1Reader(InputStream in, int count) {
        if (in == null) {
            throw new IllegalArgumentException("{in} is null");
        }
        this.in = in;
        this.remaining = count;
    }

    public boolean hasNext(Asn1Tag tag) throws IOException {
        if (tag == null) {
            throw new IllegalArgumentException("{tag} is null");
        }
        return hasNext(tag.type, tag.number);
    }

    public boolean hasNext(Asn1Tag.Type type, int number) throws IOException {
        // peek may read a header from the stream. The result is false at the end of data or once
        // the count is spent.
        return peek() && nextTag.type == type && nextTag.number == number;
    }

    /**
     * @return a reader over the contents of the next element, whatever its tag
     */
    public Asn1Reader readConstructed() throws IOException {
        // The content is copied into its own array, so the child never reads this reader's stream,
        // and the child has no count limit.
        return new Asn1Reader(new ByteArrayInputStream(next(null)), -1);
    }

    /**
     * @param count how many elements the contents hold
     */
    public Asn1Reader readConstructed(int count) throws IOException {
        // A null tag lets next accept any tag.
        return readConstructed(null, count);
    }

    public Asn1Reader readConstructed(Asn1Tag tag) throws IOException {
        if (tag == null) {
            throw new IllegalArgumentException("{tag} is null");
        }
        return new Asn1Reader(new ByteArrayInputStream(next(tag)), -1);
    }

    public Asn1Reader readConstructed(Asn1Tag tag, int count) throws IOException {
        if (count < 0) {
            throw new IllegalArgumentException("{count} is negative");
        }
        // With a count of 1, such as an OCTET STRING wrapping one SEQUENCE, the child stops after
        // that single inner element.
        return new Asn1Reader(new ByteArrayInputStream(next(tag)), count);
    }

    public int readInteger(Asn1Tag tag) throws IOException {
        BigInteger value = readBigInteger(tag);
        // A bit length above 31 does not fit a signed int. For example, 2^31 has bit length 32 and
        // is rejected, while -2^31 has bit length 31 and passes.
        if (value.bitLength() > 31) {
            throw new Asn1Exception(String.format("integer is too large: %s", value));
        }
        return value.intValue();
    }

    public BigInteger readBigInteger(Asn1Tag tag) throws IOException {
        byte[] content = next(tag);
        if (content.length == 0) {
            throw new Asn1Exception("empty integer");
        }
        // The content is two's-complement big-endian, as BigInteger(byte[]) expects; for example,
        // 0x00 0x80 is 128 and 0x80 is -128.
        return new BigInteger(content);
    }

    public byte[] readOctetString(Asn1Tag tag) throws IOException {
        return next(tag);
    }

    /**
     * @return the bytes of the bit string, without the count of unused bits
     */
    public byte[] readBitString(Asn1Tag tag) throws IOException {
        byte[] content = next(tag);
        if (content.length == 0) {
            throw new Asn1Exception("empty bit string");
        }
        // The first content byte, the unused-bit count, is dropped without being checked.
        byte[] bits = new byte[content.length - 1];
        System.arraycopy(content, 1, bits, 0, bits.length);
        return bits;
    }

    public ObjectIdentifier readObjectIdentifier(Asn1Tag tag) throws IOException {
        return Asn1.decodeObjectIdentifier(next(tag));
    }

    /**
     * @return the time in milliseconds since the epoch
     */
    public long readGeneralizedTime(Asn1Tag tag) throws IOException {

        String text = new String(next(tag), StandardCharsets.US_ASCII);
        Matcher matcher = GENERALIZED_TIME.matcher(text);
        if (!matcher.matches()) {
            throw new Asn1Exception(String.format("malformed GeneralizedTime: %s", text));
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A non-lenient calendar rejects out-of-range fields such as month 13, but only when the
        // time is computed, which is why getTimeInMillis sits inside the catch.
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
        String fraction = matcher.group(7);
        if (fraction != null) {
            // The fraction is padded or cut to three digits of milliseconds; for example, .5 gives
            // 500 and .1234 gives 123.
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
        }

        try {
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new Asn1Exception(String.format("malformed GeneralizedTime: %s", text));
        }
    }

    /**
     * Reads the next element, whatever its tag, which must be empty.
     */
    public void readNull() throws IOException {
        if (next(null).length != 0) {
            throw new Asn1Exception("expected an empty element");
        }
    }

    /**
     * @return the contents of the next element, whatever its tag
     */
    public byte[] readContent() throws IOException {
        return next(null);
    }

    /**
     * @return the whole encoding of the next element, whatever its tag
     */
    public InputStream readElementAsStream() throws IOException {
        if (!peek()) {
            throw new Asn1Exception("expected an element");
        }
        // The header must be taken before next, because next clears nextHeader.
        byte[] header = nextHeader;
        byte[] content = next(null);
        byte[] element = new byte[header.length + content.length];
        System.arraycopy(header, 0, element, 0, header.length);
        System.arraycopy(content, 0, element, header.length, content.length);
        return new ByteArrayInputStream(element);
    }

    /**
     * @param listener receives every byte of the elements read while it is attached
     */
    public void addListener(OutputStream listener) {
        // Listeners are written to only when next consumes an element. readConstructed therefore
        // passes the whole constructed element at once, and a child reader does not feed this
        // reader's listeners.
        if (listener == null) {
            throw new IllegalArgumentException("{listener} is null");
        }
        listeners.add(listener);
    }

    public void removeListener(OutputStream listener) {
        listeners.remove(listener);
    }

    /**
     * Fails when anything is left unread, then closes the stream.
     */
    public void close() throws IOException {
        try {
            // A header that was peeked but not consumed also counts as leftover data, as do bytes
            // beyond an exhausted count.
            if (nextHeader != null || in.read() >= 0) {
                throw new Asn1Exception("unexpected data after the last element");
            }
        } finally {
            in.close();
        }
    }

    private boolean peek() throws IOException {

        if (nextHeader != null) {
            return true;
        }
        // Once the count is exhausted, no element is reported and nothing is read.
        if (remaining == 0) {
            return false;
        }

        int identifier = in.read();
        if (identifier < 0) {
            return false;
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream(8);
        header.write(identifier);

        // Low five bits of 0x1f announce a high tag number in base-128 groups; for example, 0x1f
        // 0x81 0x00 gives 128.
        int number = identifier & 0x1f;
        if (number == 0x1f) {
            number = 0;
            int b;
            do {
                b = readHeaderByte(header);
                // This is checked before shifting, so the number stays a non-negative int.
                if (number > (Integer.MAX_VALUE >> 7)) {
                    throw new Asn1Exception("tag number is too large");
                }
                number = (number << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
        }

        int length = readHeaderByte(header);
        // 0x80 is the indefinite form.
        if (length == 0x80) {
            throw new Asn1Exception("indefinite length is not allowed in DER");
        }
        if (length > 0x80) {
            int octets = length & 0x7f;
            // At most four length octets are allowed. A value that reaches the sign bit (2^31 or
            // more) is rejected below.
            if (octets > 4) {
                throw new Asn1Exception("element is too long");
            }
            length = 0;
            for (int i = 0; i < octets; i++) {
                length = (length << 8) | readHeaderByte(header);
            }
            if (length < 0) {
                throw new Asn1Exception("element is too long");
            }
        }

        // identifier >> 6 gives the class from the top two bits, in the Type enum order. The
        // constructed bit is not kept.
        nextTag = new Asn1Tag(Asn1Tag.Type.values()[identifier >> 6], number);
        nextLength = length;
        // Setting nextHeader last marks the look-ahead as complete only after the whole header was
        // read.
        nextHeader = header.toByteArray();
        return true;
    }

    private int readHeaderByte(ByteArrayOutputStream header) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new Asn1Exception("truncated element");
        }
        header.write(b);
        return b;
    }

    // takes the next element, which must have the tag unless it is null, and returns its contents
    private byte[] next(Asn1Tag tag) throws IOException {

        if (!peek()) {
            throw new Asn1Exception(tag == null ? "expected an element" : String.format("expected %s", tag));
        }
        if (tag != null && (nextTag.type != tag.type || nextTag.number != tag.number)) {
            throw new Asn1Exception(String.format("expected %s, found %s", tag, nextTag));
        }

        byte[] content = new byte[nextLength];
        int offset = 0;
        // read may return fewer bytes than asked, so the loop keeps going until the array is full.
        while (offset < content.length) {
            int read = in.read(content, offset, content.length - offset);
            if (read < 0) {
                throw new Asn1Exception("truncated element");
            }
            offset += read;
        }

        for (OutputStream listener : listeners) {
            listener.write(nextHeader);
            listener.write(content);
        }

        // Clearing the header lets the next peek read a new element. The count only goes down when
        // the reader is limited.
        nextHeader = null;
        if (remaining > 0) {
            remaining--;
        }
        return content;
    }
}
