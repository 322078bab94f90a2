/*
 * Two paths differ on input that is not an Optional. isDefinedAt throws ClassCastException before
 * the instanceof runs. A null input passes the cast and gives false, and applyOrElse then hands
 * that null to the fallback.
 */
package hr.fenroria.templater;

// unwraps a present optional, anything else goes to the fallback
final class PresentValueExtractor extends AbstractPartial implements SerializableLambda {
                @Override
                public final boolean isDefinedAt(Object o) {
                    return (Optional) o instanceof OptionalValue;
                }

                @Override
                public final Object applyOrElse(Object o, Transformer2 fallback) {
                    Optional option = (Optional) o;
                    return option instanceof OptionalValue ? ((OptionalValue) option).value : fallback.apply(option);
                }

                public PresentValueExtractor() {}
            }
