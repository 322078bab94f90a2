/*
 * Holds a text template as a list of lines, each parsed for tags, and lets callers fill tags, drop
 * or repeat the lines around them, clone the result and write it out. splitLines runs in the
 * constructor and, through TagCollector, records every tag as a TemplateSlot both on its line and
 * in a per-name queue in tagsByName. replace consumes slots from those queues, while resize and
 * expandTags change the line list and re-insert copied slots into the same queues, keeping each
 * line's position equal to its list index. When streaming is enabled, fully filled leading lines
 * are written out early during expansion, after which clone is refused.
 */
package hr.fenroria.templater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

final class TemplaterImpl implements Templater {
   /**
    * Shared zero-length result, also passed to toArray so the returned array is typed String[].
    */
   private static final String[] EMPTY_TAGS = new String[0];
   private final String text;
   private final Supplier<OutputStream> outputSupplier;
   private final Charset charset;
   private final Invoker[] filters;
   private final Pattern tagPattern;
   private final DocumentFactory.CancellationToken cancellationToken;
   private final int batchSize;
   private final int chunkThreshold;
   /**
    * True while lines may still be flushed early; set in the constructor and turned off for good
    * by expandTags when a tag before a repeated block is still unfilled.
    */
   private boolean streamable;
   private final Recorder listener;
   /**
    * The fixed "_ci:" prefix sits in the first four chars, followed by whatever nextId last wrote
    * after it.
    */
   private final char[] idBuffer = new char[20];
   private final LineList lines = new LineList();
   /**
    * Per tag name, the queue of its slots; names keep first-seen order, and count-0 expansion
    * removes a name once its queue is empty.
    */
   public final LinkedHashMap<String, TagQueue<TemplateSlot>> tagsByName = new LinkedHashMap();
   /**
    * Templaters made by clone; writeTo emits them after this one, in creation order.
    */
   private final ArrayList<TemplaterImpl> clones = new ArrayList();
   private OutputStream output;
   /**
    * Line bound read by underLimit during sorted insertion; splitLines sets it to the line count,
    * expandTags sets it to the block's last line and then raises it by one per copied line.
    */
   private int lineCount = 0;
   /**
    * Ordering check handed to TagQueue.insertSorted: true when the slot's line lies beyond
    * lineCount.
    */
   private final TagQueue.ElementCheck<TemplateSlot> underLimit = (slot) -> {
      return this.lineCount < slot.match.position;
   };
   private int idCounter = 0;
   private final TemplaterImpl.TagCollector collector = new TemplaterImpl.TagCollector();
   private static final String LINE_SEPARATOR;
   /**
    * Map size that cachedTags was built for; -1 forces the first tags() call to build it.
    */
   private int cachedTagCount = -1;
   private String[] cachedTags;
   /**
    * Last name and queue looked up by getMetadata(String, int), so repeated index lookups for one
    * name skip the map.
    */
   private String lastTag;
   private TagQueue<TemplateSlot> lastGroup;
   private StringBuilder streamBuffer;
   private boolean streamingStarted;
   /**
    * Scratch list filled by the TagParser take methods in both resize overloads and passed on to
    * expandTags.
    */
   private final ArrayList<TemplateSlot> pendingTags;

   private TemplaterImpl(String xml, Supplier<OutputStream> outputSupplier, Charset charset, Invoker[] filters, Pattern tagPattern, DocumentFactory.CancellationToken token, int batchSize, int chunkThreshold, boolean streamable, Recorder listener) {
      this.cachedTags = EMPTY_TAGS;
      this.lastTag = "";
      this.lastGroup = null;
      this.pendingTags = new ArrayList(16);
      this.text = xml;
      this.outputSupplier = outputSupplier;
      this.charset = charset;
      this.filters = filters;
      this.tagPattern = tagPattern;
      this.cancellationToken = token;
      this.batchSize = batchSize;
      this.chunkThreshold = chunkThreshold;
      this.streamable = streamable;
      this.listener = listener;

      // Copies the four-character id prefix once; nextId only rewrites what follows it.
      for(int i = 0; i < 4; ++i) {
         this.idBuffer[i] = "_ci:".charAt(i);
      }

      // Parsing happens eagerly, so tags and queues are ready as soon as construction returns.
      this.splitLines();
   }

   private TemplaterImpl(String text, TemplaterImpl parent) {
      // Clones parse already rendered text and never stream, so only the parent may write lines
      // early.
      this(text, parent.outputSupplier, parent.charset, parent.filters, parent.tagPattern, parent.cancellationToken, parent.batchSize, parent.chunkThreshold, false, parent.listener);
   }

   public TemplaterImpl(InputStream input, Supplier<OutputStream> outputSupplier, Charset charset, Invoker[] filters, Pattern tagPattern, DocumentFactory.CancellationToken token, int batchSize, int chunkThreshold, Recorder listener) throws IOException {
      // Reads the whole input into memory; streaming is on only for a threshold strictly between 0
      // and Integer.MAX_VALUE, so either bound disables it.
      this(new String(Utils.readAll(input), charset), outputSupplier, charset, filters, tagPattern, token, batchSize, chunkThreshold, chunkThreshold > 0 && chunkThreshold < Integer.MAX_VALUE, listener);
   }

   private OutputStream getOutput() {
      // The supplier is called at most once; streaming flushes and render share the same stream.
      if (this.output == null) {
         this.output = this.outputSupplier.get();
      }

      return this.output;
   }

   private String[] nextId() {
      // Ids are unique per instance and start at 1; the id is the prefix followed by the len
      // characters writeNumber stored from offset 4.
      this.idCounter++;
      int len = Utils.writeNumber(4, this.idBuffer, this.idCounter);
      return new String[]{new String(this.idBuffer, 0, len + 4)};
   }

   /**
    * Orders slots by their line's position, then by the slot's index within that line.
    */
   public static int compareTags(TemplateSlot a, TemplateSlot b) {
      int lineDiff = a.match.position - b.match.position;
      return lineDiff != 0 ? lineDiff : a.index - b.index;
   }

   private TemplateMatch createLine(String text, String suffix, int index) {
      String[] id = this.nextId();
      // Lines without any tag opener are built without running the tag parser.
      if (!TagParser.containsTagOpener(text, this.tagPattern)) {
         return TemplateMatch.create(text, suffix, id);
      } else {
         ArrayList<TemplateSlot> matches = new ArrayList(4);
         TemplateMatch tl = new TemplateMatch(text, matches, suffix, id, index, false);
         // The single collector is reset for this line first, because visitTag appends to its
         // matches and scans its text from searchOffset.
         this.collector.text = text;
         this.collector.seenNames.clear();
         this.collector.searchOffset = 0;
         this.collector.line = tl;
         this.collector.matches = tl.matches;
         TagParser.collectTags(TemplateSlot.class, this.tagPattern, this.tagsByName, text, TagParser.EMPTY_ENTRIES, null, true, this.collector);
         return tl;
      }
   }

   // splits the text into lines, keeping each line's separator ("\r\n" and "\n\r" count as one)
   private void splitLines() {
      int start = 0;

      for(int i = 0; i < this.text.length();) {
         char c;
         if ((c = this.text.charAt(i)) == '\r' || c == '\n') {
            char next;
            String sep;
            // At the last char next equals c, which falls through to a one-char separator;
            // "a\r\nb" gives line "a" with suffix "\r\n", while "a\r\rb" gives two one-char
            // separators, the second ending an empty line.
            if ((next = i == this.text.length() - 1 ? c : this.text.charAt(i + 1)) == '\r' && next != c) {
               sep = "\n\r";
            } else if (next == '\n' && next != c) {
               sep = "\r\n";
            } else {
               sep = Character.toString(c);
            }

            String line = this.text.substring(start, i);
            i += sep.length();
            start = i;
            this.lines.add(this.createLine(line, sep, this.lines.size()));
            // Kept current while parsing, since underLimit reads it when later slots are inserted
            // into their queues.
            this.lineCount = this.lines.size();
         } else {
            ++i;
         }
      }

      if (start < this.text.length()) {
         // Trailing text without a separator borrows the first line's separator, or the system one
         // when it is the only line; writeTo trims it again when the source did not end with it.
         String sep = this.lines.size() > 0 ? this.lines.get(0).suffix : LINE_SEPARATOR;
         this.lines.add(this.createLine(this.text.substring(start), sep, this.lines.size()));
      }

      this.lineCount = this.lines.size();

      // Runs after all lines are parsed, so each queue sees its complete set of slots.
      for (TagQueue<TemplateSlot> q : this.tagsByName.values()) {
         q.refreshNames();
      }

   }

   public final int getTagCount(String tag) {
      TagQueue<TemplateSlot> slots = (TagQueue)this.tagsByName.get(tag);
      // -1 marks a name that has no queue at all.
      return slots != null ? slots.size2() : -1;
   }

   @Override
   public final String[] tags() {
      // Rebuilt only when the number of names differs from the cached count; callers receive the
      // cached array itself.
      if (this.cachedTagCount != this.tagsByName.size()) {
         this.cachedTags = this.tagsByName.keySet().toArray(EMPTY_TAGS);
         this.cachedTagCount = this.cachedTags.length;
      }

      return this.cachedTags;
   }

   @Override
   public final String[] getMetadata(String tagName, boolean templateArgs) {
      TagQueue<TemplateSlot> slots = (TagQueue)this.tagsByName.get(tagName);
      if (slots == null) {
         return EMPTY_TAGS;
      } else if (templateArgs) {
         // templateArgs selects the queue's names; otherwise the args of the queue's current slot
         // are returned, or an empty array for an empty queue.
         return slots.names;
      } else {
         return !slots.isEmpty() ? slots.current().element.args : EMPTY_TAGS;
      }
   }

   @Override
   public final String[] getMetadata(String tagName, int index) {
      // A negative index, like an index past the queue, yields null.
      if (index < 0) {
         return null;
      } else if (this.lastGroup != null && this.lastTag.equals(tagName) && index < this.lastGroup.size2()) {
         return this.lastGroup.peek(index).scope;
      } else {
         // The cache is updated even for an unknown name, leaving lastGroup null.
         this.lastTag = tagName;
         this.lastGroup = (TagQueue)this.tagsByName.get(tagName);
         if (this.lastGroup != null && index < this.lastGroup.size2()) {
            TagQueue<TemplateSlot> slots = this.lastGroup;
            return slots.peek(index).scope;
         } else {
            return null;
         }
      }
   }

   @Override
   public final boolean replace(String tagName, Object value) {
      // Consumes the first slot of the name; false when no slot of that name is left.
      TemplateSlot slot = TagParser.takeFirst(this.tagsByName, tagName, true);
      if (slot == null) {
         return false;
      } else {
         Object filtered = this.applyFilters(value, tagName, slot.element.args);
         this.listener.replace(tagName, filtered);
         // The listener sees the filtered value, but a null input always becomes an empty string
         // regardless of the filters.
         slot.replace(value == null ? "" : filtered.toString());
         return true;
      }
   }

   @Override
   public final int replace(String tagName, int n, Object value) {
      // The slot index doubles as the line index reported to the listener.
      return this.replaceAt(tagName, n, value, n);
   }

   public final int replaceAt(String tagName, int index, Object value, int lineIndex) {
      TemplateSlot slot = TagParser.takeAt(this.tagsByName, tagName, index);
      if (slot == null) {
         return -1;
      } else {
         Object filtered = this.applyFilters(value, tagName, slot.element.args);
         this.listener.replace(tagName, lineIndex, filtered);
         slot.replace(value == null ? "" : filtered.toString());
         TemplateMatch owner = slot.match;
         // Lines holding this name only once are not complete, so they also give -1.
         if (!owner.complete) {
            return -1;
         } else {
            ArrayList<TemplateSlot> matches = owner.matches;
            int found = -1;

            // Looks for a later slot of the same name on the same line; if one exists the given
            // index is returned, else -1.
            for(int i = slot.index + 1; i < matches.size(); ++i) {
               if (matches.get(i).element.name.equals(tagName)) {
                  found = index;
                  i = matches.size();
               }
            }

            return found;
         }
      }
   }

   private Object applyFilters(Object value, String tagName, String[] args) {
      // Filters run in array order, each getting the previous one's output together with the tag
      // name and its args.
      value = Utils.unwrap(value);
      Invoker[] filters = this.filters;
      int length = filters.length;

      for(int i = 0; i < length; ++i) {
         Invoker f = filters[i];
         value = f.invoke(value, tagName, args);
      }

      return value;
   }

   // removes (count == 0) or repeats the lines spanned by the given tags
   public final void expandTags(String[] tags, int count, ArrayList<TemplateSlot> matches, String iterationArg, ArrayList<TemplateSlot> lineMatches) {
      // The size limit is checked only when lines would be added.
      if (count > 1) {
         TagParser.checkResizeLimit(this.batchSize, matches);
      }

      // Checked before any list change, so a cancelled call leaves the lines untouched.
      this.cancellationToken.throwIfCancellationRequested();
      TemplateMatch line = matches.get(0).match;
      int first = line.position;
      int last = line.position;

      // first and last become the outermost line positions covered by the slots; lines between them
      // are included even without slots.
      for(int i = 1; i < matches.size(); ++i) {
         TemplateMatch n_line = matches.get(i).match;
         if (n_line != line) {
            int l = n_line.position;
            if (first > l) {
               first = l;
            }

            if (last < l) {
               last = l;
            }

            line = n_line;
         }
      }

      int l;
      if (count == 0) {
         // Unfilled slots in the dropped lines leave their queues and are marked replaced so no
         // later call finds them; names whose queues empty are removed.
         for(l = first; l <= last; ++l) {
            line = this.lines.get(l);

            for(int i = 0; i < line.matches.size(); ++i) {
               TemplateSlot tag;
               if (!(tag = line.matches.get(i)).replaced) {
                  TagQueue<TemplateSlot> queue;
                  if ((queue = (TagQueue)this.tagsByName.get(tag.element.name)) != null) {
                     queue.removeItem(tag);
                     tag.replaced = true;
                     if (queue.isEmpty()) {
                        this.tagsByName.remove(tag.element.name);
                     }
                  }
               }
            }
         }

         // removeLines takes an exclusive end, hence last + 1; the following lines are then
         // renumbered to their new indices.
         this.lines.removeLines(first, last + 1);

         for(l = first; l < this.lines.size(); ++l) {
            this.lines.get(l).position = l;
         }

      } else if (count != 1 || last > first) {
         int added = (last - first + 1) * (count - 1);
         int len = 0;

         for(int i = first; i <= last; ++i) {
            len += this.lines.get(i).matches.size();
         }

         // One entry per slot in the block, in line then slot order; filled slots keep a null
         // queue so entries stay aligned with the slots of each copy.
         TagQueue<TemplateSlot>[] linked = new TagQueue[len];
         int pos = 0;

         for(int i = first; i <= last; ++i) {
            TemplateMatch tl = this.lines.get(i);

            for(int j = 0; j < tl.matches.size(); ++j) {
               TemplateSlot element;
               if (!(element = tl.matches.get(j)).replaced) {
                  linked[pos] = (TagQueue)this.tagsByName.get(element.element.name);
               }

               ++pos;
            }
         }

         TagQueue<TemplateSlot>[] toRecycle = linked;
         // once every tag before the range is replaced, those lines can be flushed to the output
         if (count > 1 && this.streamable && first > this.chunkThreshold) {
            // Any unfilled tag before the block clears the field itself, so streaming stays off
            // for all later calls.
            for(pos = 0; this.streamable && pos < first; ++pos) {
               TemplateMatch mLine = this.lines.get(pos);

               for(int j = 0; this.streamable && j < mLine.matches.size(); ++j) {
                  this.streamable = mLine.matches.get(j).replaced;
               }
            }

            if (this.streamable) {
               this.streamingStarted = true;
               OutputStream os = this.getOutput();
               if (this.streamBuffer == null) {
                  this.streamBuffer = new StringBuilder(2048);
               }

               this.writeLines(os, this.streamBuffer, false, first);
               last -= first;
               this.lines.removeLines(0, first);
               first = 0;

               for(pos = 0; pos <= last; ++pos) {
                  this.lines.get(pos).position = pos;
               }

               // Moves each live queue's remaining entries to the front of its items array,
               // resetting head to 0 and clearing lastIndex.
               for(pos = 0; pos < toRecycle.length; ++pos) {
                  TagQueue<TemplateSlot> queue;
                  if ((queue = toRecycle[pos]) != null && queue.head != 0) {
                     System.arraycopy(queue.items, queue.head, queue.items, 0, queue.tail - queue.head);
                     queue.tail -= queue.head;
                     queue.lastIndex = -1;
                     queue.head = 0;
                  }
               }
            }
         }

         // Lines after the block are renumbered in advance to the positions they will have once
         // the copies are inserted.
         for(pos = last + 1; pos < this.lines.size(); ++pos) {
            this.lines.get(pos).position = pos + added;
         }

         // Starts at the block's last line and grows by one per copied line, tracking the position
         // of the line being appended.
         this.lineCount = last;
         HashSet<String> original = new HashSet();
         String[] tagList = tags;
         int tagCount = tags.length;

         for(int i = 0; i < tagCount; ++i) {
            String t_tag = tagList[i];
            original.add(t_tag);
         }

         boolean[] bindCopies = new boolean[toRecycle.length];
         String[] args = this.lines.get(first).args;
         // Without an explicit argument the iteration name comes from the first line's last arg
         // when it carries the "_ci:" id prefix; otherwise it is empty and nothing is bound.
         String iterationName = iterationArg != null ? iterationArg : (args.length > 0 && args[args.length - 1].startsWith("_ci:") ? args[args.length - 1] : "");

         int index;
         for(index = 0; index < toRecycle.length; ++index) {
            TagQueue<TemplateSlot> q;
            // Copies of a slot are bound only when its queue still has entries and the current
            // entry's name is not one of the tags being expanded.
            bindCopies[index] = (q = toRecycle[index]) != null && !iterationName.isEmpty() && q.size2() > 0 && !original.contains(q.current().element.name);
         }

         // For multi-line blocks the iteration name becomes args[0] of every following line and is
         // bound to their unfilled slots.
         if (last > first && !iterationName.isEmpty()) {
            index = this.lines.get(first).matches.size();

            for(int k = first + 1; k <= last; ++k) {
               (line = this.lines.get(k)).args[0] = iterationName;

               for(int j = 0; j < line.matches.size(); ++j) {
                  TagQueue<TemplateSlot> queue;
                  TemplateSlot etag;
                  if ((queue = toRecycle[index++]) != null && !(etag = line.matches.get(j)).replaced) {
                     etag.bindName(iterationName, queue);
                  }
               }
            }
         }

         if (count > 1) {
            ArrayList<TemplateMatch> newLines = new ArrayList(added);
            int tagRefresh = 0;
            int offset = 0;
            this.cancellationToken.throwIfCancellationRequested();

            // Starts at 1 because the original lines serve as the first repetition; each copy gets
            // a fresh id shared by its lines.
            for(int c = 1; c < count; ++c) {
               String[] id = this.nextId();
               pos = 0;

               for(int k = first; k <= last; ++k) {
                  line = this.lines.get(k).withArgs(id, last + offset + 1);
                  ++offset;
                  // Cancellation is polled about every 2048 counted lines plus slots instead of
                  // per line.
                  if ((tagRefresh += line.matches.size() + 1) >= 2048) {
                     this.cancellationToken.throwIfCancellationRequested();
                     tagRefresh = 0;
                  }

                  newLines.add(line);

                  for(int j = 0; j < line.matches.size(); ++j) {
                     TagQueue<TemplateSlot> queue;
                     TemplateSlot etag;
                     if ((queue = toRecycle[pos++]) != null && !(etag = line.matches.get(j)).replaced) {
                        // Each copied unfilled slot is inserted into its name's queue, with
                        // underLimit guiding the sorted insertion.
                        queue.insertSorted(etag, this.underLimit);
                        if (bindCopies[pos - 1]) {
                           etag.bindName(iterationName, queue);
                        }
                     }
                  }

                  if (lineMatches != null) {
                     lineMatches.addAll(line.matches);
                  }

                  ++this.lineCount;
               }
            }

            // All copies are inserted in one call right after the block.
            this.lines.addAll(last + 1, newLines);
         }

      }
   }

   @Override
   public final boolean resize(String[] tagNames, int count) {
      // A false result from takeNamed ends the call without changes.
      if (!TagParser.takeNamed(tagNames, this.tagsByName, false, this.pendingTags)) {
         return false;
      } else {
         // With an inner first slot, expansion happens at once if any taken slot has no-repeat, is
         // not inner or is already bound; only when all are inner and unbound are further such
         // slots gathered from each queue, from its second entry up to the first that is not.
         if (this.pendingTags.size() > 0 && this.pendingTags.get(0).inner) {
            for (TemplateSlot tag : this.pendingTags) {
               if (!tag.element.hasArg("no-repeat") && tag.inner && tag.boundName == null) {
                  continue;
               }

               this.expandTags(tagNames, count, this.pendingTags, (String)null, (ArrayList)null);
               return true;
            }

            for (String tagName : tagNames) {
               TagQueue<TemplateSlot> q;
               if ((q = (TagQueue)this.tagsByName.get(tagName)) != null) {
                  int max = q.size2();

                  TemplateSlot other;
                  for(int i = 1; i < max && (other = q.peek(i)).inner && other.boundName == null; ++i) {
                     this.pendingTags.add(other);
                  }
               }
            }
         }

         this.expandTags(tagNames, count, this.pendingTags, (String)null, (ArrayList)null);
         return true;
      }
   }

   @Override
   public final boolean resize(TagPosition[] positions, int count) {
      // A null array or negative count is rejected; with count 0 the slots are taken for removal.
      if (positions != null && count >= 0) {
         LinkedHashMap<String, ArrayList<Integer>> names;
         if ((names = TagParser.takeAtPositions(positions, this.tagsByName, count == 0, this.pendingTags)).size() > 0) {
            // The names actually taken become the tag list for expandTags.
            this.expandTags(names.keySet().toArray(EMPTY_TAGS), count, this.pendingTags, (String)null, (ArrayList)null);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public final Templater[] clone(int count) {
      // Refused once early writes have removed lines, since the rendered text would lack them.
      if (this.streamingStarted) {
         throw new UnsupportedOperationException("Unable to clone since streaming has already started");
      } else {
         // Renders the current lines, filled values included, into one text that each clone parses
         // on its own.
         StringBuilder buffer = new StringBuilder(2048);

         for(int i = 0; i < this.lines.size(); ++i) {
            this.lines.get(i).appendTo(buffer);
         }

         String rendered = buffer.toString();
         Templater[] clones = new Templater[count];

         for(int i = 0; i < count; ++i) {
            TemplaterImpl c = new TemplaterImpl(rendered, this);
            clones[i] = c;
            this.clones.add(c);
         }

         return clones;
      }
   }

   private void writeLines(OutputStream os, StringBuilder buffer, boolean lastIsEmpty, int max) {
      try {
         int i;
         for(i = 0; i < max; ++i) {
            // Flushes once the buffer passes 2048 characters, so large outputs are not held whole.
            if (buffer.length() > 2048) {
               os.write(buffer.toString().getBytes(this.charset));
               buffer.setLength(0);
            }

            this.lines.get(i).appendTo(buffer);
         }

         // Drops the separator of the list's last line when the source text had none there.
         if (lastIsEmpty) {
            buffer.setLength(buffer.length() - this.lines.get(this.lines.size() - 1).suffix.length());
         }

         // The buffer is left empty so the caller can reuse it.
         os.write(buffer.toString().getBytes(this.charset));
         buffer.setLength(0);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public final void writeTo(OutputStream os) {
      StringBuilder buffer = new StringBuilder(2048);
      // True when the source text does not end with the last line's separator; only the last block
      // written, this one or the last clone, gets trimmed.
      boolean trimLast = !this.lines.isEmpty() && !this.text.endsWith(this.lines.get(this.lines.size() - 1).suffix);
      this.writeLines(os, buffer, this.clones.size() == 0 && trimLast, this.lines.size());

      for(int i = 0; i < this.clones.size(); ++i) {
         this.clones.get(i).writeLines(os, buffer, i == this.clones.size() - 1 && trimLast, this.clones.get(i).lines.size());
      }

   }

   public final OutputStream render() {
      OutputStream output = this.getOutput();
      this.writeTo(output);
      return output;
   }

   static {
      String ls;
      // Falls back to "\n" when the property is absent.
      LINE_SEPARATOR = (ls = System.getProperty("line.separator")) == null ? "\n" : ls;
   }

   /**
    * Visitor reused for every line; createLine sets its text, line and matches before each parse.
    */
   final class TagCollector implements TagParser.TagVisitor<TemplateSlot> {
      final HashSet<String> seenNames;
      int searchOffset;
      String text;
      ArrayList<TemplateSlot> matches;
      TemplateMatch line;
      private TemplaterImpl owner;

      TagCollector() {
         this.owner = TemplaterImpl.this;
         this.seenNames = new HashSet();
      }

      @Override
      public final boolean visitTag(ParsedTag tag, TagQueue<TemplateSlot> existingAtName) {
         // Searching from the end of the previous match gives repeated identical tags on a line
         // distinct offsets, which become the slot start; the slot index is its list position.
         int index = this.text.indexOf(tag.raw, this.searchOffset);
         this.searchOffset = index + tag.raw.length();
         TemplateSlot current = new TemplateSlot(this.line, tag, index);
         this.matches.add(current);
         existingAtName.insertSorted(current, this.owner.underLimit);
         // A second tag of the same name on one line marks the line complete, which replaceAt
         // checks.
         if (!this.seenNames.add(tag.name)) {
            this.line.complete = true;
         }

         return true;
      }
   }

   /**
    * Exposes ArrayList's protected removeRange; the end index is exclusive.
    */
   static final class LineList extends ArrayList<TemplateMatch> {
      private LineList() {
      }

      public final void removeLines(int from, int to) {
         this.removeRange(from, to);
      }
   }
}
