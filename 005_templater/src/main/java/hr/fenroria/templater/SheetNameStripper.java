/*
 * Scala function pairing each document source with a sheet name taken from the captured
 * EntryLookup, cut before the last character with code 33.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.Tuple2;
import scala.runtime.AbstractFunction1;

final class SheetNameStripper extends AbstractFunction1<DocumentSource, Tuple2<DocumentSource,String>> implements Serializable {
    private final EntryLookup lookup;

    public SheetNameStripper(EntryLookup lookup) {
        if(lookup == null) {
            throw new NullPointerException();
        } else {
            this.lookup = lookup;
        }
    }

    @Override
    public final Tuple2<DocumentSource, String> apply(DocumentSource src) {
        // The name comes from the lookup, not from src, so every source gets the same name;
        // without a code-33 character lastIndexOf gives -1 and substring throws.
        String sheetName = (String)this.lookup.pair._2();
        sheetName = sheetName.substring(0, sheetName.lastIndexOf(33));
        return new Tuple2(src, sheetName);
    }
}
