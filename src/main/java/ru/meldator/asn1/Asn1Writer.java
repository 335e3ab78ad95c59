package ru.meldator.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import ru.meldator.oid.ObjectIdentifier;

/**
 * Writes DER elements. A writer made with {@code writeConstructed} collects the contents of one element
 * and puts the element into its parent when it is closed, or once it holds the count of elements
 * it was made for.
 */
public final class Asn1Writer {

    private final OutputStream out;

    private final Asn1Writer parent;

    private final Asn1Tag tag;

    private final int count;

    private int written;

    private boolean closed;

    public Asn1Writer(OutputStream out) {
        // The null check comes after this(...), because that call must be the first statement.
        this(out, null, null, -1);
        if (out == null) {
            throw new IllegalArgumentException("{out} is null");
        }
    }

    private Asn1Writer(OutputStream out, Asn1Writer parent, Asn1Tag tag, int count) {
        this.out = out;
        this.parent = parent;
        this.tag = tag;
        this.count = count;
    }

    public Asn1Writer writeConstructed(Asn1Tag tag) {
        if (tag == null) {
            throw new IllegalArgumentException("{tag} is null");
        }
        // The child buffers its contents in memory. Nothing reaches this writer until the child
        // closes.
        return new Asn1Writer(new ByteArrayOutputStream(), this, tag, -1);
    }

    /**
     * @param count how many elements the element holds; the writer completes itself after the last
     */
    public Asn1Writer writeConstructed(Asn1Tag.Type type, int number, int count) {
        // The writer closes itself after its count-th element, so the count must be at least one.
        if (count <= 0) {
            throw new IllegalArgumentException("{count} is not positive");
        }
        return new Asn1Writer(new ByteArrayOutputStream(), this, new Asn1Tag(type, number), count);
    }

    /**
     * @param encoded an element already encoded
     */
    public void writeElement(byte[] encoded) throws IOException {
        if (encoded == null) {
            throw new IllegalArgumentException("{encoded} is null");
        }
        put(encoded);
    }

    public void writeOctetString(Asn1Tag tag, byte[] value) throws IOException {
        if (tag == null || value == null) {
            throw new IllegalArgumentException("{tag} or {value} is null");
        }
        put(Asn1.encode(tag, false, value));
    }

    public void writeBigInteger(Asn1Tag tag, BigInteger value) throws IOException {
        if (tag == null || value == null) {
            throw new IllegalArgumentException("{tag} or {value} is null");
        }
        // toByteArray gives the minimal two's complement bytes that DER requires.
        put(Asn1.encode(tag, false, value.toByteArray()));
    }

    public void writeObjectIdentifier(Asn1Tag tag, ObjectIdentifier value) throws IOException {
        if (tag == null || value == null) {
            throw new IllegalArgumentException("{tag} or {value} is null");
        }
        put(Asn1.encode(tag, false, Asn1.encodeObjectIdentifier(value)));
    }

    /**
     * Puts the element into the parent writer, or flushes the stream of the outermost writer.
     */
    public void close() throws IOException {
        // Closing twice does nothing, so a writer already completed by its count may still be
        // closed.
        if (closed) {
            return;
        }
        closed = true;
        if (parent == null) {
            // The outermost writer only flushes; the stream stays open for its owner.
            out.flush();
        } else {
            // This may complete the parent in turn, if the parent reaches its own count.
            parent.put(Asn1.encode(tag, true, ((ByteArrayOutputStream)out).toByteArray()));
        }
    }

    private void put(byte[] element) throws IOException {
        // Putting into a closed writer throws. This includes any element beyond the count.
        if (closed) {
            throw new IllegalStateException("writer is closed");
        }
        out.write(element);
        if (++written == count) {
            close();
        }
    }
}
