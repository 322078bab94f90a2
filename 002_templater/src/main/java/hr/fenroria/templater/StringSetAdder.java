package hr.fenroria.templater;

import java.util.HashSet;

import scala.Serializable;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

/**
 * Adds each name to a lazily built name set, skipping names already present.
 */
final class StringSetAdder extends AbstractFunction1<String, Object> implements Serializable {
    private final Processor processor;
    private final String[] names;
    private final ObjectRef cacheRef;
    private final ObjectRef setRef;
    private final VolatileByteRef stateRef;

    public StringSetAdder(Processor processor, String[] strArr, ObjectRef objectRef, ObjectRef objectRef2, VolatileByteRef volatileByteRef) {
        this.processor = processor;
        this.names = strArr;
        this.cacheRef = objectRef;
        this.setRef = objectRef2;
        this.stateRef = volatileByteRef;
    }

    @Override
    public final Object apply(Object v1) {
        String value = (String) v1;
        // The set is computed lazily; bit 2 of the state marks it as already computed.
        if (((byte) (this.stateRef.elem & 2) == 0 ? this.processor.computeNameSet(this.names, this.cacheRef, this.setRef, this.stateRef) : (HashSet) this.setRef.elem).contains(value)) {
            // A name that is already present gives Unit instead of a boolean, so callers must not
            // rely on the result type.
            return BoxedUnit.UNIT;
        }
        // HashSet.add returns false for a duplicate, true otherwise.
        return BoxesRunTime.boxToBoolean(this.processor.nameSet(this.names, this.cacheRef, this.stateRef).add(value));
    }
}
