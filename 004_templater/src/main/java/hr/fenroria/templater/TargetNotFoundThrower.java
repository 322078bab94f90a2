/*
 * Supplier that never returns normally: get always throws IllegalArgumentException, with "can't
 * find " followed by DomUtil's targetName as the message.
 */
package hr.fenroria.templater;

final class TargetNotFoundThrower extends Supplier<NoResult> implements Mapper {
    @Override
    public final Object get() {
        throw new IllegalArgumentException(new StringAppender().append("can't find ").append(DomUtil.MODULE$.targetName).toString());
    }

    public TargetNotFoundThrower() {}
}
