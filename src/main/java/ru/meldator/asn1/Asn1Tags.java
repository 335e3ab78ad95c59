/*
 * Universal tags shared by the reader, writer and the X.509 value types. Each is built with the
 * package-private Asn1Tag constructor, so code in other packages uses these constants.
 */
package ru.meldator.asn1;

public final class Asn1Tags {

    public static final Asn1Tag INTEGER_TAG = new Asn1Tag(Asn1Tag.Type.UNIVERSAL, 2);

    public static final Asn1Tag BIT_STRING_TAG = new Asn1Tag(Asn1Tag.Type.UNIVERSAL, 3);

    public static final Asn1Tag OCTET_STRING_TAG = new Asn1Tag(Asn1Tag.Type.UNIVERSAL, 4);

    public static final Asn1Tag OBJECT_IDENTIFIER_TAG = new Asn1Tag(Asn1Tag.Type.UNIVERSAL, 6);

    public static final Asn1Tag ENUMERATED_TAG = new Asn1Tag(Asn1Tag.Type.UNIVERSAL, 10);

    public static final Asn1Tag SEQUENCE_TAG = new Asn1Tag(Asn1Tag.Type.UNIVERSAL, 16);

    public static final Asn1Tag GENERALIZED_TIME_TAG = new Asn1Tag(Asn1Tag.Type.UNIVERSAL, 24);

    private Asn1Tags() {
    }
}
