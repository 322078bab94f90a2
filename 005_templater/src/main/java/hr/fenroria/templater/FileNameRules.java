/*
 * Singleton of constant lookup data: a set of forbidden characters and a shared empty field array.
 * The static block runs the private constructor once, and the constructor publishes the instance
 * in MODULE$.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.Set;

final class FileNameRules {
    public static FileNameRules MODULE$;
    // Characters that are not allowed in names.
    final Set<Object> invalidChars;
    final TemplateField[] empty;

    static {
        new FileNameRules();
    }

    private FileNameRules() {
        MODULE$ = this;
        invalidChars = (Set) Predef$.MODULE$.Set()
                .apply((Seq) Predef$.MODULE$.wrapCharArray(new char[]{'[', ']', ':', '\t', '\r', '\n', '\\', '/', '*',
                '?'}));
        // A single shared zero-length array, so callers need not allocate one.
        empty = new TemplateField[0];
    }
}
