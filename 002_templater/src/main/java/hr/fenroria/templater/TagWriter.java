/*
 * Interface for writers that accept values with their surrounding text, field names and tag
 * positions, and can create a given number of child writers.
 */
package hr.fenroria.templater;

interface TagWriter
{
    public abstract void write(String outside, Object inside);
    public abstract void writeAt(String outside, int pos, Object inside);
    public abstract void addNames(String[] fields, int fieldOffset);
    public abstract void addPositions(ITemplater.TagPosition[] tags, int offset);
    public abstract TagWriter[] createChildren(int length);
}
