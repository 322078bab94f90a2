/*
 * Holds the removal mode and combiner for one encoder, translating the builder's removal option
 * into the internal enum.
 */
package hr.fenroria.templater;

import org.w3c.dom.Element;

final class EncoderOptions {
    public final RemovalOption removal;
    public final Combiner combiner;

    public EncoderOptions(DocumentFactoryBuilder.RemovalOption removal, Combiner combiner) {
        // BEFORE and AFTER carry over; any other value, null included, becomes MANUAL.
        this.removal = removal == DocumentFactoryBuilder.RemovalOption.BEFORE
            ? RemovalOption.BEFORE : removal == DocumentFactoryBuilder.RemovalOption.AFTER
            ? RemovalOption.AFTER : RemovalOption.MANUAL;

        this.combiner = combiner;
    }

    public enum RemovalOption { BEFORE, AFTER, MANUAL }

    public interface Combiner {
        Element[] combine(Element xmlNode, Element[] children, String fullTag, String[] options);
    }
}
