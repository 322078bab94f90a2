/*
 * Immutable pairing of raw bytes with the DocxTemplate they belong to and the KeyInfo they came
 * from.
 */
package hr.fenroria.templater;

final class EncodedPart {

    public final DocxTemplate type;
    public final byte[] data;
    public final KeyInfo source;

    public EncodedPart(DocxTemplate type, byte[] data, KeyInfo source) {
        this.type = type;
        this.data = data;
        this.source = source;
    }

}
