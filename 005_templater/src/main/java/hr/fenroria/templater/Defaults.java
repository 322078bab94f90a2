/*
 * Scala-style singleton that holds shared empty defaults: an empty ElementOrdering and a Some
 * wrapping a zero-length tag array.
 */
package hr.fenroria.templater;

import scala.Some;

final class Defaults {
   public static Defaults MODULE$;
   final DocxTemplater.ElementOrdering emptyCache;
   final Some<String[]> emptyTags;

   static {
      new Defaults();
   }

   private Defaults() {
      // MODULE$ is assigned before the fields, so it is set as soon as class initialization runs
      // the constructor.
      MODULE$ = this;
      this.emptyCache = new DocxTemplater.ElementOrdering();
      this.emptyTags = new Some(new String[0]);
   }
}
