/*
 * Builds the relationships part path for a package part by inserting _rels/ before the file name
 * and appending .rels.
 */
package hr.fenroria.templater;

final class RelsPaths {
    public static RelsPaths MODULE$;

    public static String relsPathFor(String path) {
        // For example, word/document.xml gives word/_rels/document.xml.rels. With no slash, slash
        // is 0, so a.xml gives _rels/a.xml.rels.
        int slash = path.lastIndexOf('/') + 1;
        String fileName = path.substring(slash);
        return new StringAppender()
            .append(path.substring(0, slash))
            .append("_rels/")
            .append(fileName)
            .append(".rels")
            .toString();
    }

    private RelsPaths() {
        MODULE$ = this;
    }

    static {
        new RelsPaths();
    }
}
