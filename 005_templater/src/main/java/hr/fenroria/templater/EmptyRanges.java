/*
 * Singleton holding a shared Some of an empty String array, which RowContext uses as its sqref
 * list when no table is given.
 */
package hr.fenroria.templater;

import scala.Array$;
import scala.Some;
import scala.reflect.ClassTag$;

final class EmptyRanges {
    private EmptyRanges() {
        instance = this;
        this.emptyRanges = new Some(Array$.MODULE$.empty(ClassTag$.MODULE$.apply(String.class)));
    }

    final Some<String[]> emptyRanges;
    static {
        new EmptyRanges();
    }
    public static EmptyRanges instance;
}
