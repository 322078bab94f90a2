/*
 * Creates one shared instance in the static initializer, holding a set of ten characters and an
 * empty ColumnCache array.
 */
package hr.fenroria.templater;

final class FileNameSanitizer {
    public static FileNameSanitizer MODULE$;

    final ValueSet<Object> invalidChars;
    final ColumnCache[] noSegments;

    static {
        new FileNameSanitizer();
    }

    private FileNameSanitizer() {
        // MODULE$ is assigned before the fields are filled in.
        MODULE$ = this;
        ValueSets sets = NumberChecks.MODULE$.sets;
        this.invalidChars = (ValueSet) sets.of(NumberChecks.MODULE$.wrapChars(new char[]{'[', ']', ':', '\t', '\r', '\n', '\\', '/', '*', '?'}));
        noSegments = new ColumnCache[0];
    }
}
