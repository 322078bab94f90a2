/*
 * Holds the unchanged text of one XML text node as a node in the parsed tree.
 */
package hr.fenroria.templater;

///<summary>
/// Text node inside parsed XML document
///</summary>
///<remarks>
/// Location and details are stored in <see cref="Placeholder"/>
///</remarks>
final class XmlText extends ArgParser
{
    ///<summary>Content inside text node</summary>
    public final String text;
    public XmlText(String text)
    {
        this.text = text;
    }
}
