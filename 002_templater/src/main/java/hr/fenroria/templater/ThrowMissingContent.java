/*
 * Deferred failure that throws IllegalArgumentException naming contentName when it is invoked. Its
 * Nothing result type lets it be used wherever a value of any type is expected.
 */
package hr.fenroria.templater;

import scala.Predef$;
import scala.Serializable;
import scala.StringContext;
import scala.collection.Seq;
import scala.runtime.AbstractFunction0;
import scala.runtime.Nothing$;

final class ThrowMissingContent extends AbstractFunction0<Nothing$> implements Serializable {
    public final String contentName;

    @Override
    public final Nothing$ apply() {
        // The interpolation puts contentName between the two fixed pieces. For example,
        // contentName "a.xml" gives the message "Unable to find content: a.xml".
        throw new IllegalArgumentException((new StringContext((Seq)Predef$.MODULE$.wrapRefArray((Object[])new String[]{"Unable to find content: ", ""}))).s((Seq)Predef$.MODULE$.genericWrapArray(new Object[]{this.contentName})));
    }

    public ThrowMissingContent(String contentName) {
        this.contentName = contentName;
    }
}
