/*
 * Sets the JAXP accessExternalStylesheet attribute on the wrapped transformer factory through
 * run() or get(); Workbook.save applies it through Attempt.run before it creates its transformer.
 */
package hr.fenroria.templater;

import javax.xml.transform.TransformerFactory;

final class AccessExternalStylesheetSetter extends Runnable2 implements Mapper {
    private TransformerFactory factory;

    @Override
    public final void run() {
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
    }

    @Override
    public final Object get() {
        factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        return UnitValue.UNIT;
    }

    public AccessExternalStylesheetSetter(TransformerFactory factory) {
        this.factory = factory;
    }
}
