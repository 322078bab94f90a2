/*
 * Package-private interface with getters for offset, scope, content and count, plus a depth
 * setter.
 */
package hr.fenroria.templater;

interface TemplateContext2 {
    int getOffset();
    void setDepth(int depth);
    Match getScope();
    String getContent();
    int getCount();
}
