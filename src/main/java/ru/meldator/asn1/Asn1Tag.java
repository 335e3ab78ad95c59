package ru.meldator.asn1;

/**
 * Class and number of an ASN.1 tag; whether the element is constructed is up to the reader or writer.
 */
public final class Asn1Tag {

    /**
     * The ordinal is written as the top two identifier bits and read back through values(), so
     * this order must not change.
     */
    public enum Type {

        UNIVERSAL,

        APPLICATION,

        CONTEXT,

        PRIVATE
    }

    final Type type;

    final int number;

    /**
     * Asn1Tag has no equals; readers compare type and number instead.
     */
    Asn1Tag(Type type, int number) {
        if (type == null) {
            throw new IllegalArgumentException("{type} is null");
        }
        if (number < 0) {
            throw new IllegalArgumentException("{number} is negative");
        }
        this.type = type;
        this.number = number;
    }

    @Override
    public String toString() {
        // For example, "UNIVERSAL 16" or "CONTEXT [0]".
        return type == Type.UNIVERSAL ? "UNIVERSAL " + number : type + " [" + number + "]";
    }
}
