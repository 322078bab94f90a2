/*
 * Supplier that never returns. Its get always throws IllegalArgumentException naming the content
 * that could not be found.
 */
package hr.fenroria.templater;

final class MissingContentThrower extends Supplier<NoResult> implements Mapper {
    public final String name;

    @Override
    public final NoResult get() {
        ArgsBuilder builder = new ArgsBuilder(NumberChecks.arrayOf((Object[]) new String[]{"Unable to find content: ", ""}));
        // The message comes from filling the two fixed parts with the stored name, which gives the
        // text followed by the name.
        throw new IllegalArgumentException(builder.format(NumberChecks.arrayOfGeneric((Object) new Object[]{name})));
    }

    public MissingContentThrower(String name) {
        this.name = name;
    }
}
