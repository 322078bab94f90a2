/*
 * Detaches one Replacement from its StreamProcessor's pending map and then gives it a final value.
 * The entry is taken out of the IndexedList kept under its tag name, and the key is dropped once
 * the list is empty. The replacement then receives o.toString(), or an empty string when o is
 * null.
 */
package hr.fenroria.templater;

final class ListEntryUnbinder {
    public final StreamedTemplateSection owner;
    public final Replacement entry;

    public ListEntryUnbinder(StreamedTemplateSection section, Replacement replacement) {
        this.owner = section;
        this.entry = replacement;
    }

    public final void remove(Object o) {
        int flag = ImageInfo.flowFlag;
        StreamProcessor p = this.owner.engine;
        Replacement ph = this.entry;
        IndexedList li = p.pending.get(ph.tag.name);
        // The head of the list is removed with discardFirst, and any other position with remove.
        if (li.first() == ph) {
            li.discardFirst();
            if (flag != 0) {
                li.remove(ph);
            }
        } else {
            li.remove(ph);
        }
        if (li.count() == 0) {
            p.pending.remove(ph.tag.name);
        }
        this.entry.setValue(o != null ? o.toString() : "");
    }
}
