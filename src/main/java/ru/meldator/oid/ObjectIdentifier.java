/*
 * Holds an object identifier as a validated dotted string. equality and hashing use that string
 * alone, so two instances built from the same text are interchangeable as map keys.
 */
package ru.meldator.oid;

/**
 * Object identifier in the dotted form, e.g. {@code 1.3.6.1.5.5.7.48.1}.
 */
public final class ObjectIdentifier {

    private final String value;

    public ObjectIdentifier(String value) {
        if (value == null) {
            throw new IllegalArgumentException("{value} is null");
        }
        if (!value.matches("[0-2](\\.(0|[1-9][0-9]*))+")) {
            throw new IllegalArgumentException(String.format("malformed object identifier: %s", value));
        }
        this.value = value;
    }

    /**
     * Appends one non-negative arc to a copy. For example, 1.3.6.1.5.5.7.48 with arc 1 equals
     * 1.3.6.1.5.5.7.48.1.
     */
    public ObjectIdentifier arc(int arc) {
        if (arc < 0) {
            throw new IllegalArgumentException("{arc} is negative");
        }
        return new ObjectIdentifier(value + "." + arc);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ObjectIdentifier && value.equals(((ObjectIdentifier)object).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
