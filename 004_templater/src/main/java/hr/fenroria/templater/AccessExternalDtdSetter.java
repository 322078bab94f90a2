/*
 * Sets the JAXP accessExternalDTD attribute on the wrapped transformer factory, either as a plain
 * run() action or through get(), which returns UnitValue.UNIT for callers that need a value.
 */
package hr.fenroria.templater;

import javax.xml.transform.TransformerFactory;

final class AccessExternalDtdSetter extends Runnable2 implements Mapper {
    private TransformerFactory factory;

    @Override
    public final void run() {
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
    }

    @Override
    public final Object get() {
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        return UnitValue.UNIT;
    }

    public AccessExternalDtdSetter(TransformerFactory factory) {
        this.factory = factory;
    }
}
