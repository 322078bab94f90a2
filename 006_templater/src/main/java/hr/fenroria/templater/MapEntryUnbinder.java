/*
 * Detaches one Placeholder from its parser's pending lists and then sets its value to
 * o.toString(), or to an empty string for null.
 */
package hr.fenroria.templater;

final class MapEntryUnbinder {
    public final ParsingTemplateSection owner;
    public final Placeholder entry;

    public MapEntryUnbinder(ParsingTemplateSection owner, Placeholder entry) {
        this.owner = owner;
        this.entry = entry;
    }

    public final void remove(Object o) {
        int flag = ImageInfo.flowFlag;
        Parser p = this.owner.parser;
        Placeholder ph = this.entry;
        IndexedList li = p.pending.get(ph.tag.name);
        if (li.first() == ph) {
            li.discardFirst();
            if (flag != 0) {
                li.remove(ph);
            }
        } else {
            li.remove(ph);
        }
        // Dropping the key once its list is empty keeps pending from holding empty lists for tag
        // names that no longer have waiting placeholders.
        if (li.count() == 0) {
            p.pending.remove(ph.tag.name);
        }
        this.entry.setValue(o != null ? o.toString() : "");
    }
}
