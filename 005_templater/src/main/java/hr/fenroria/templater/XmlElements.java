/*
 * Static helpers for walking and editing a W3C DOM tree, working only on a node's direct children,
 * its siblings or its ancestors. Child scans follow getFirstChild and getNextSibling (or the
 * reverse for the last element) and look only at Element nodes. Each scan either collects matches
 * into a new ArrayList, counts them, or stops at the first match. The insert methods place
 * elements right after a node by appending to its parent or inserting before its original next
 * sibling.
 */
package hr.fenroria.templater;

import java.util.ArrayList;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import scala.Function1;
import scala.MatchError;
import scala.Predef$;
import scala.collection.Seq;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Nil$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxesRunTime;
import scala.runtime.Nothing$;

final class XmlElements {
   /**
    * Set by the constructor, and the static block creates one object when the class loads;
    * previousElementSibling and nextElementSibling are instance methods, so they are reached
    * through such an object.
    */
   public static XmlElements instance;

   static {
      new XmlElements();
   }

   /**
    * Any non-Element node throws scala.MatchError carrying that node; so does null, because
    * instanceof is false for it.
    */
   final public static Element asElement(Node node){ Element element = null;
      if ((node) instanceof Element) {
         /* match */ element = (Element)node;
      } else throw new MatchError(node);
      
      return element;
   }
   /**
    * Gives a one-item immutable Scala List for an Element, otherwise the empty list Nil.
    */
   final public static List<Element> elementAsList(Node child){ List<Element> result = null;
      if ((child) instanceof Element) {
         Element element = (Element)child;
         result = (List<Element>) List$.MODULE$.apply((Seq) (Predef$.MODULE$.wrapRefArray((Object[])(new Element[] { element }))));
      } else {
         result = (List) Nil$.MODULE$;
      }
      
      return result;
   }
   /**
    * Text, comment and other non-element children are dropped; a node with no children gives an
    * empty list.
    */
   final public static ArrayList<Element> childElements(Node parent){
      ArrayList<Element> result = new ArrayList<Element>();
      Node child = parent.getFirstChild();
   
   while ((child) != (null)){
         if ((child) instanceof Element) {
            result.add((Element)(child));
         }
         
         child = child.getNextSibling();
      }
      
      return result;
   }
   /**
    * The condition's boxed Boolean result is unboxed with BoxesRunTime; it is called once per
    * child element, in document order.
    */
   final public static ArrayList<Element> childElementsWhere(Node parent, Function1<Element, Object> condition){
      ArrayList<Element> result = new ArrayList<Element>();
      Node child = parent.getFirstChild();
   
   while ((child) != (null)){
         if ((child) instanceof Element) {
            Element childElement = (Element)child;
            if (BoxesRunTime.unboxToBoolean(condition.apply((childElement)))) {
               result.add((Element)(childElement));
            }
         }
         
         child = child.getNextSibling();
      }
      
      return result;
   }
   /**
    * Returns the first child element in document order that satisfies condition, or null when none
    * does.
    */
   final public static Element findChild(Node parent, Function1<Element, Object> condition){
      Element result = null;
      Node child = parent.getFirstChild();
   
   // stops as soon as a matching child has been found
   while (((child) != (null) && ElementUtil.instance.isNull(result))){
         if ((child) instanceof Element) {
            Element childElement = (Element)child;
            if (BoxesRunTime.unboxToBoolean(condition.apply((childElement)))) {
               result = ElementUtil.instance.identity((childElement));
            }
         }
         
         child = child.getNextSibling();
      }
      
      return result;
   }
   /**
    * With no matching child elements the count stays 0.
    */
   final public static int countChildren(Node parent, Function1<Element, Object> condition){
      int result = 0;
      Node child = parent.getFirstChild();
   
   while ((child) != (null)){
         if ((child) instanceof Element) {
            if (BoxesRunTime.unboxToBoolean(condition.apply((Element)(child)))) {
               result = (int)(result + 1);
            }
         }
         
         child = child.getNextSibling();
      }
      
      return result;
   }
   /**
    * Skips leading text or comments; returns null when there is no element child.
    */
   final public static Element firstChildElement(Node parent){
      Element result = null;
      Node child = parent.getFirstChild();
   
   while (((child) != (null) && ElementUtil.instance.isNull(result))){
         if ((child) instanceof Element) {
            result = ElementUtil.instance.identity((Element)(child));
         }
         
         child = child.getNextSibling();
      }
      
      return result;
   }
   /**
    * Starts at getLastChild and walks getPreviousSibling, so it returns the last element child or
    * null.
    */
   final public static Element lastChildElement(Node parent){
      Element result = null;
      Node child = parent.getLastChild();
   
   while (((child) != (null) && ElementUtil.instance.isNull(result))){
         if ((child) instanceof Element) {
            result = ElementUtil.instance.identity((Element)(child));
         }
         
         child = child.getPreviousSibling();
      }
      
      return result;
   }
   /**
    * getNodeName on an Element is the qualified tag name including any prefix, so "w:p" and "p"
    * differ. The test is null-safe: a null nodeName matches only children whose name is null.
    */
   final public static ArrayList<Element> childElementsNamed(Node parent, String nodeName){
      ArrayList<Element> result = new ArrayList<Element>();
      Node child = parent.getFirstChild();
   
   while ((child) != (null)){
         if ((child) instanceof Element) {
            Element childElement = (Element)child;
            String childName = childElement.getNodeName();
            if ((!(childName == (null)) ? (childName.equals(nodeName)) : (nodeName == (null)))) {
               result.add((Element)(childElement));
            }
         }
         
         child = child.getNextSibling();
      }
      
      return result;
   }
   /**
    * Uses the same name test as childElementsNamed but returns only the first match, or null.
    */
   final public static Element findChildNamed(Node parent, String nodeName){
      Element result = null;
      Node child = parent.getFirstChild();
   
   while (((child) != (null) && ElementUtil.instance.isNull(result))){
         if ((child) instanceof Element) {
            Element childElement = (Element)child;
            String childName = childElement.getNodeName();
            if ((!(childName == (null)) ? (childName.equals(nodeName)) : (nodeName == (null)))) {
               result = ElementUtil.instance.identity((childElement));
            }
         }
         
         child = child.getNextSibling();
      }
      
      return result;
   }
   /**
    * Passes orElse a fallback that throws IllegalArgumentException naming the missing child,
    * rather than giving null.
    */
   final public static Element getChildNamed(Node parent, final String nodeName){
      return ElementUtil.instance.orElse(findChildNamed(parent, nodeName), new AbstractFunction0<Nothing$>() {
         public Nothing$ apply() {
            throw new IllegalArgumentException(new java.lang.StringBuilder().append((Object)("Can\'t find child ")).append((Object)(nodeName)).toString());
         }
      });
   }
   
   final public static void insertAfter(Node sibling, Element newElement){
      insertAllAfter(sibling, List$.MODULE$.apply((Seq) (Predef$.MODULE$.wrapRefArray((Object[])(new Element[] { newElement })))));
   }
   final public static void insertAllAfter(Node sibling, List<Element> added){
      Node parent = sibling.getParentNode();
   
   // New elements go under the sibling's parent, so a sibling without a parent is rejected.
   if ((parent) == (null)) {
         throw new IllegalArgumentException("Parent can\'t be null");
      }
      
      // next is read once, before any insertion, so every element goes before the same node. For
      // siblings A, B and added X, Y, insertBefore(X, B) then insertBefore(Y, B) gives A, X, Y, B,
      // keeping list order.
      Node next = sibling.getNextSibling();
   
   // A last-child sibling has nothing to insert before, so the elements are appended in list
   // order; an empty list changes nothing.
   if ((next) == (null)) {
         final Node appendTo = parent;
         new AbstractFunction1<Node, Node>() {
            public Node apply(Node el){
               return appendTo.appendChild(el);
            }
         };
         List<Element> r = added;
   
   while (!(r.isEmpty())){
            parent.appendChild((Node)(r.head()));
            r = (List<Element>)(r.tail());
         }
         
      } else {
         final Node parent1 = parent;
         final Node next1 = next;
         new AbstractFunction1<Element, Node>() {
            public Node apply(Element el){
               return parent1.insertBefore(el, next1);
            }
         };
         List<Element> r = added;
   
   while (!(r.isEmpty())){
            parent.insertBefore((Element)(r.head()), next);
            r = (List<Element>)(r.tail());
         }
         
      }
   }
   /**
    * Places elements the same way as the List overload, handing each item through
    * ListOps.instance.forEachItem to a callback that appends or inserts before the next sibling
    * read earlier.
    */
   final public static void insertAllAfter(Node sibling, ArrayList<Element> added){
      Node parent = sibling.getParentNode();
   
   if ((parent) == (null)) {
         throw new IllegalArgumentException("Parent can\'t be null");
      }
      
      Node next = sibling.getNextSibling();
   
   if ((next) == (null)) {
         final Node appendTo = parent;
         ListOps.instance.forEachItem(TextUtils.instance.asArrayList(added), new AbstractFunction1<Node, Node>() {
            public Node apply(Node el){
               return appendTo.appendChild(el);
            }
         });
      } else {
         final Node parent1 = parent;
         final Node next1 = next;
         ListOps.instance.forEachItem(TextUtils.instance.asArrayList(added), new AbstractFunction1<Element, Node>() {
            public Node apply(Element el){
               return parent1.insertBefore(el, next1);
            }
         });
      }
   }
   /**
    * Recurses past whitespace-only text, comments and CDATA sections to the nearest preceding
    * Element. Text with visible characters, any other node type, or running out of siblings gives
    * null. getWholeText joins logically adjacent text nodes, so a blank node next to visible text
    * is not skipped.
    */
   final public Element previousElementSibling(Node node){
      Node sibling = node.getPreviousSibling();
      Element result = null;
      if ((sibling) instanceof Element) {
         result = ElementUtil.instance.identity((Element)(sibling));
      } else if (((sibling) instanceof Text) && ((Text)(sibling)).getWholeText().trim().isEmpty()) {
         result = previousElementSibling(DocxXmlUtils.instance.asNode((Text)(sibling)));
      } else if ((sibling) instanceof Comment) {
         result = previousElementSibling(DocxXmlUtils.instance.asNode((Comment)(sibling)));
      } else if ((sibling) instanceof CDATASection) {
         result = previousElementSibling(DocxXmlUtils.instance.asNode((CDATASection)(sibling)));
      } else {
         result = null;
      }
      
      return result;
   }
   /**
    * Mirrors previousElementSibling with getNextSibling and the same skip rules.
    */
   final public Element nextElementSibling(Node node){
      Node sibling = node.getNextSibling();
      Element result = null;
      if ((sibling) instanceof Element) {
         result = ElementUtil.instance.identity((Element)(sibling));
      } else if (((sibling) instanceof Text) && ((Text)(sibling)).getWholeText().trim().isEmpty()) {
         result = nextElementSibling(DocxXmlUtils.instance.asNode((Text)(sibling)));
      } else if ((sibling) instanceof Comment) {
         result = nextElementSibling(DocxXmlUtils.instance.asNode((Comment)(sibling)));
      } else if ((sibling) instanceof CDATASection) {
         result = nextElementSibling(DocxXmlUtils.instance.asNode((CDATASection)(sibling)));
      } else {
         result = null;
      }
      
      return result;
   }
   /**
    * Lists the node itself when it is an Element, then each Element ancestor, nearest first.
    * Non-element nodes such as the Document are climbed through but not added.
    */
   final public static ArrayList<Element> ancestorElements(Node node){
      ArrayList<Element> result = new ArrayList<Element>(6);
      Node cur = node;
      Node next;
      
      do{
         if ((cur) instanceof Element) {
            result.add((Element)(cur));
         }
         
         next = cur.getParentNode();
         if ((next) != (null)) {
            cur = next;
         }
      } while (!((next) == (null)));
      
      return result;
   }

   public XmlElements() {
      instance = this;
   }
}
