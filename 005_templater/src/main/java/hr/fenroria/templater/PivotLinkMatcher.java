/*
 * Predicate used by PivotRegistry.hasLink. It matches links whose pivot table part is the very
 * same object as the given part, comparing by reference rather than equals.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.runtime.AbstractFunction1;

final class PivotLinkMatcher 
extends AbstractFunction1<PivotLink, Object> 
implements Serializable {
    
    private final DocumentSource part;
    
    @Override
    public final Object apply(PivotLink link) {
        return link.table == part;
    }

    public PivotLinkMatcher(DocumentSource part) {
       this.part = part;
    }
    
}
