/*
 * Status codes returned by a Handler to say how much of a value it consumed. Each constant carries
 * a numeric code.
 */
package hr.fenroria.templater;

/**
 * Statuses that define how has the object been handled.
 */
public enum Handled {
    /**
     * Nothing has been handled.
     */
    NOTHING(0x00),
    /**
     * Other handlers should continue processing.
     */
    OTHER_HANDLERS(0x01),
    /**
     * This tag has been handled.
     */
    THIS_TAG(0x02),
    /** 
     * Nested tags have been handled.
     */
    NESTED_TAGS(0x03),
    /**
     * The whole object has been handled.
     */
    WHOLE_OBJECT(0x04),
    /**
     * The current context has been handled.
     */
    CURRENT_CONTEXT(0x05),
    /**
     * Ends the constant list. The trailing comma before it is legal Java.
     */
    ;
    /**
     * The codes run 0 to 5 in declaration order, so each one equals the constant's ordinal.
     */
    final int code;

    private Handled(int i) {
        this.code = i;
    }
}
