/*
 * Runs once per part: it looks up every package part sharing that part's name and applies one
 * PivotBinder to each. That binder scans the found part for pivot relationships and ties each
 * resulting link to the original part. All binders and linkers created from here share this
 * walker's registry.
 */
package hr.fenroria.templater;

import scala.Serializable;
import scala.collection.immutable.List;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

final class PivotRegistryWalker 
extends AbstractFunction1<DocumentSource, BoxedUnit> 
implements Serializable {

    public final PivotRegistry registry;

    /**
     * Binds every part found for the name of the given part
     */
    @Override
    public final BoxedUnit apply(final DocumentSource r) {

        List parts;
        parts = registry.packageParts.findPart(r.name).toList();
        
        PivotBinder binder = new PivotBinder(this, r);
        parts.foreach(binder);
        return BoxedUnit.UNIT;

    }

    public PivotRegistryWalker(PivotRegistry registry) {
        
        if(registry == null) throw new NullPointerException();
        this.registry = registry;
   
    }
    
}
