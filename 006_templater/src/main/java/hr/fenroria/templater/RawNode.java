/*
 * Keeps a comment, CDATA section, DTD, entity reference, whitespace or processing instruction from
 * the parsed template, so TemplateElement.writeRawNode can write it back unchanged.
 */
package hr.fenroria.templater;

import javax.xml.stream.XMLStreamReader;

/**
 * Represents node in Template document other than Element or Text (PI, Comment, DTD, CDATA...)
 */
final class RawNode extends ArgParser {

    /** Node type as XMLStreamReader event constant. */
    public final int type;

    /** Value of the node. */
    public final String value;

    /** Target of the processing instruction if type is PI. */
    public final String target;


    /**
     * Initial constructor
     * @param type Type of the node.
     * @param value Value of the node.
     */
    public RawNode(int type, String value) {
        // Used for every event except processing instructions, so target stays null.
        this.type = type;
        this.value = value;
        this.target = null;
    }

    /**
     * Processing instruction form: value holds the instruction data and target holds its target.
     */
    public RawNode(String value, String target) {
        this.type = XMLStreamReader.PROCESSING_INSTRUCTION;
        this.value = value;
        this.target = target;
    }
}
