/*
 * Turns a workbook relationship element into a NameResolver.TagScanner when the part it targets
 * holds template tags. The relationship's Target is resolved against the workbook part's name, and
 * the part is looked up in the package. Its bytes are then run through a TagParser, and a scanner
 * is appended to the scanners list only if the parser reports at least one tag. Each apply call
 * sets up its own output stream lazily through a flag byte and a reference cell, so the parser's
 * supplier and the new scanner get the same ByteArrayOutputStream.
 */
package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.w3c.dom.Element;

import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ObjectRef;
import scala.runtime.VolatileByteRef;

final class CsvTagScannerLoader extends AbstractFunction1<Element, Object> implements Serializable {
    private final NameResolver resolver;
    /**
     * Filled across calls; the NameResolver constructor passes in a fresh list and converts it to
     * an array afterwards.
     */
    private final ArrayList scanners;

    @Override
    public final Object apply(Element rel) {
        try {
            // Bit 1 records whether the output stream has been created; it starts clear for every
            // relationship.
            VolatileByteRef outputInit = VolatileByteRef.create((byte) 0);
            String filePath = DocxUtils.resolveRelativePath(this.resolver.workbookPart.name, rel.getAttribute("Target"));
            Option part;
            // A target part that is not in the package yields BoxedUnit, the same result as a part
            // without tags.
            if ((part = this.resolver.workbook.findPart(filePath)) instanceof Some) {
                Some src = (Some) part;
                ObjectRef output = ObjectRef.zero();

                // hands the lazily created output stream to the parser
                final class OutputSupplier extends AbstractFunction0<ByteArrayOutputStream> implements Serializable {
                    private final CsvTagScannerLoader loader;
                    private final ObjectRef outputRef;
                    private final VolatileByteRef initRef;

                    @Override
                    public final ByteArrayOutputStream apply() {
                        return this.loader.getOutput(this.outputRef, this.initRef);
                    }

                    public OutputSupplier(CsvTagScannerLoader loader, ObjectRef outputRef, VolatileByteRef initRef) {
                        this.loader = loader;
                        this.outputRef = outputRef;
                        this.initRef = initRef;
                    }
                }

                TagParser tp;
                // The charset name is UTF-8 for part names ending in .utf8 and the JVM default
                // otherwise; the resolver's functions, pattern, sheet, flags and options pass
                // through unchanged.
                if ((tp = new TagParser(new ByteArrayInputStream(((TemplateSource) src.x()).content), new OutputSupplier(this, output, outputInit), ((TemplateSource) src.x()).name.endsWith(".utf8") ? "UTF-8" : Charset.defaultCharset().name(), this.resolver.functions, this.resolver.pattern, this.resolver.sheet, this.resolver.flags, this.resolver.options)).tags().length != 0) {
                    // getOutput returns the stream already handed to the parser if the parser
                    // asked for one, or creates it now, so both share one buffer.
                    NameResolver.TagScanner ts = new NameResolver.TagScanner(tp, (TemplateSource) src.x(), this.getOutput(output, outputInit));
                    return BoxesRunTime.boxToBoolean(this.scanners.add(ts));
                }

                return BoxedUnit.UNIT;
            }

            return BoxedUnit.UNIT;
        } catch (Throwable t) {
            // sneakyThrow always throws, so this throw is never reached; it only gives the
            // compiler a RuntimeException expression.
            throw sneakyThrow(t);
        }
    }

    private final ByteArrayOutputStream createOutput(ObjectRef output, VolatileByteRef outputInit) {
        synchronized (this) {
            // Rechecked under the lock so that callers racing past getOutput's unlocked test
            // create only one stream.
            if ((byte) (outputInit.elem & 1) == 0) {
                output.elem = new ByteArrayOutputStream();
                outputInit.elem |= 1;
            }
        }

        return (ByteArrayOutputStream) output.elem;
    }

    public final ByteArrayOutputStream getOutput(ObjectRef output, VolatileByteRef outputInit) {
        return (byte) (outputInit.elem & 1) == 0 ? this.createOutput(output, outputInit) : (ByteArrayOutputStream) output.elem;
    }

    public CsvTagScannerLoader(NameResolver resolver, ArrayList scanners) {
        this.resolver = resolver;
        this.scanners = scanners;
    }

    // rethrows checked exceptions from the parser without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
