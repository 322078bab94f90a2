package hr.fenroria.templater;

/** Indicates whether the {@link IDocumentFactoryBuilder.IHandler} has processed the {@link ITemplater} (or not) */
public enum Handled {
    /**
     * The numeric values rise in declaration order, from nothing handled to the whole object
     * handled.
     */
    NOTHING(0), OTHER_HANDLERS(1), THIS_TAG(2), NESTED_TAGS(3), WHOLE_OBJECT(4);
    Handled(int value) { this.value = value; }
    final int value;
}
