/*
 * Immutable holder for two strings, set from the constructor's name and whitespace arguments.
 */
package hr.fenroria.templater;

final class StringPair {
   public final String first;
   public final String second;

   public StringPair(String name, String whitespace) {
      this.first = name;
      this.second = whitespace;
   }
}
