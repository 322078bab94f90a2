/*
 * Holds one XML attribute's qualified name, prefix and mutable string value. setValue stores any
 * object's toString, and getValue reports a null value as an empty string.
 */
package hr.fenroria.templater;

final class Attribute {

    public final QualifiedName name;
    public final String prefix;
    public String value;

    private Attribute(QualifiedName name, String prefix, String value) {
        this.name = name;
        this.prefix = prefix;
        this.value = value;
    }

    public final void setValue(Object value) {
        this.value = value != null ? value.toString() : null;
    }

    public final String getValue() {
        return value != null ? value : "";
    }

    /**
     * The marker byte is ignored; this constructor only forwards to the private one.
     */
    Attribute(QualifiedName name, String prefix, String value, byte marker) {
        this(name, prefix, value);
    }

}
