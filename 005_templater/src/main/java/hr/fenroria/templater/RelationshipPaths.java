/*
 * Builds the relationships-part path for a zip entry by adding a _rels folder and a .rels suffix.
 */
package hr.fenroria.templater;

final class RelationshipPaths {
   public static RelationshipPaths instance;

   static {
      new RelationshipPaths();
   }

   /**
    * "word/document.xml" gives "word/_rels/document.xml.rels"; without a slash, folder is empty.
    */
   final public static String relsPathFor(String fullzipPath){ int ximl = fullzipPath.lastIndexOf('/') + 1;
      String namePart = fullzipPath.substring(ximl);
      String folder = fullzipPath.substring(0, ximl);
      return new java.lang.StringBuilder().append((Object)(folder)).append((Object)("_rels/")).append((Object)(namePart)).append((Object)(".rels")).toString();
   }

   private RelationshipPaths() {
      instance = this;
   }
}
