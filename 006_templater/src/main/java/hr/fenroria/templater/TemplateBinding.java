/*
 * Pairs a primary section with one ValueSlot; update detaches the slot from the section's engine
 * first and then stores the new value into it.
 */
package hr.fenroria.templater;

final class TemplateBinding {
    public final PrimaryTemplateSection section;
    public final ValueSlot payload;

    public TemplateBinding(PrimaryTemplateSection section, ValueSlot payload) {
        this.section = section;
        this.payload = payload;
    }

    public final void update(Object object) {
        this.section.engine.detach(this.payload);
        this.payload.setValue(object);
    }
}
