/*
 * Binds a JDBC ResultSet, possibly wrapped in Some, into a templater. fill picks the columns whose
 * labels match collected tags, derives flattened tag names and per-column flags, then reads rows
 * in batches of batchSize into a reused buffer and hands each value to the TagResolver. Columns
 * with deeper active tags go through handleTagWithNested with a child RenderContext, and the rest
 * through handleMetadata. Unless table or fixed flags are set, the templater is resized before
 * each batch is written.
 */
package hr.fenroria.templater;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import scala.Array$;
import scala.Option;
import scala.Predef$;
import scala.Some;
import scala.reflect.ClassTag$;
import scala.runtime.BoxesRunTime;

final class ResultSetBinder implements Binder
{
    public final TagResolver engine;
    private final Renderer rowWriter;
    private final int batchSize;
    public final char separator;
    public final char endChar;
    private final Class<?> resultSetClass;

    public ResultSetBinder(TagResolver nginjector, Renderer rowwriter, int batchsize)
    {
        this.engine = nginjector;
        this.rowWriter = rowwriter;
        this.batchSize = batchsize;
        this.separator = nginjector.tagStartChar;
        this.endChar = nginjector.pathSplitChar;
        this.resultSetClass = ResultSet.class;
    }

    @Override
    public final boolean fill(String tname, ITemplater tf, Object vl, Option<Object> tlFlags, RenderContext context)
    {
        try
        {
            ResultSet rs;
            // Peels Some wrappers to any depth, so Some(Some(rs)) works; any other value, null
            // included, makes fill return false without touching the templater.
            for (;;)
            {
                if ((vl instanceof ResultSet))
                {
                    rs = (ResultSet)vl;
                    break;
                }
                if ((vl instanceof Some))
                {
                    Some some = (Some)vl;
                    Object object = some.x();
                    vl = object;
                }
                else
                {
                    return false;
                }
            }

            ResultSetMetaData metaData = rs.getMetaData();
            LinkedHashSet tags = KeyCollector.collect(tname, tf);

            int columnCount = metaData.getColumnCount();
            ArrayList validcols = new ArrayList(columnCount);

            for (int cx = 0; cx < columnCount; cx++)
            {
                // JDBC columns are 1-based, hence cx + 1; tags are matched against the column
                // label.
                String columnname = metaData.getColumnLabel(cx + 1);
                if (TemplateNode.SetUtil.exists(TextUtil.identitySet((Set)tags), new ColumnTagMatcher(this, tname, columnname)))
                {
                    validcols.add(columnname);
                }
            }
            // If no label matched, colnames is empty, all binding is skipped and fill returns
            // false.
            String[] colnames = (String[])validcols.toArray((Object[])TextUtil.MODULE$.emptyNames);

            if (Predef$.MODULE$.refArrayOps((Object[])colnames).nonEmpty())
            {
                // The label is appended straight after tname with no separator added, e.g. tname
                // "t" and label "ID" give "tID".
                String[] flattennames = (String[])Predef$.MODULE$.refArrayOps((Object[])colnames).
                map(new TagNamePrefixer(tname), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(String.class)));

                // Keeps only tags equal to a flattened name or extending one past tagStartChar;
                // allnames and the closing EmptyTagCounter pass both use this set.
                LinkedHashSet activetags = TemplateNode.LinkedSetUtil.filter(TextUtil.identityLinkedSet(tags), new ActiveTagFilter(this, flattennames));

                context.setMetaData(metaData);

                // Table or fixed flags on any chosen column turn off the per-batch resize, and
                // EmptyTagCounter runs over the active tags at the end instead.
                boolean bufferless = FlagChecker.hasFlag(tf, colnames, TextUtil.MODULE$.tableChars) || FlagChecker.hasFlag(tf, colnames, TextUtil.MODULE$.fixedChars);
                ArrayList rs_buffer = new ArrayList(64);

                int colcount = colnames.length;

                String[] allnames = (String[])(activetags.toArray((Object[])TextUtil.MODULE$.emptyNames));
                boolean[] multilevel = (boolean[])Predef$.MODULE$.refArrayOps((Object[])flattennames).map(new MultilevelNameCheck(this, allnames), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Boolean()));

                // One flag Option per column, applied only while appendone is true.
                Option[] legacy_and_ef_flags = (Option[])Predef$.MODULE$.refArrayOps((Object[])flattennames).
                map(new ColumnFlagResolver(tf, tlFlags), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.apply(Option.class)));

                // nested tags below this one which are not bound to a column
                String[] childtags;
                if (tname.isEmpty())
                {
                    childtags = TextUtil.MODULE$.emptyNames;
                }
                else
                {
                    // If the count of subtags equals that of allnames, no difference is taken;
                    // otherwise diff removes active tags, one occurrence per match.
                    String[] subtags = (String[])Predef$.MODULE$.refArrayOps((Object[])tf.tags()).filter(new SubtagFilter(tname));
                    childtags = subtags.length == allnames.length ? TextUtil.MODULE$.emptyNames
                        : (String[])Predef$.MODULE$.refArrayOps((Object[])subtags).diff(Predef$.MODULE$.wrapRefArray((Object[])allnames));
                }
                boolean allbindchilds = childtags.length > 0;

                // Advancing once here means an empty result never enters the loop and leaves
                // firstloop true.
                boolean next = rs.next();

                boolean firstloop = true;
                int rcounter = 0;

                Thread cThread = Thread.currentThread();

                int[] colindexes = (int[])Predef$.MODULE$.refArrayOps((Object[])colnames).map(new ColumnIndexFinder(rs), Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));

                while (next)
                {
                    int rbindex = 0;

                    // Decided once per batch: the first batch appends new arrays, and later
                    // batches, with the buffer holding batchSize rows, overwrite the first rbindex
                    // of them.
                    boolean newRec = rs_buffer.size() < batchSize;
                    // rs.next() runs after the body, so the Renderer call sees the row just
                    // copied, and next ends true only when another row is pending.
                    for (; (rbindex < batchSize) && next; next = rs.next())
                    {
                        Object[] rec;
                        if (newRec)
                        {
                            rec = new Object[colcount];
                            rs_buffer.add(rec);
                        }
                        else
                        {
                            rec = (Object[])rs_buffer.get(rbindex);
                        }

                        for (int bt = 0; bt < rec.length; bt++)
                        {
                            rec[bt] = rs.getObject(colindexes[bt]);
                        }

                        rbindex += 1;

                        if (allbindchilds)
                        {
                            rowWriter.process(tname, tf, childtags, rs);
                        }
                    }

                    if (!bufferless)
                    {
                        // With batchSize 100 and 250 rows, the calls get 101, 101 and then 50,
                        // because next is false only after the last batch.
                        tf.resize(allnames, next ? batchSize + 1 : rbindex);
                    }

                    // True only for a first batch of exactly one row: a one-row result, or the
                    // first row when batchSize is 1; otherwise TextUtil.defaultFlag is passed.
                    boolean appendone = firstloop && (rbindex == 1);
                    firstloop = false;

                    for (int cx = 0; cx < rbindex; cx++)
                    {
                        Object[] rec = (Object[])rs_buffer.get(cx);

                        for (int bt2 = 0; bt2 < colcount; bt2++)
                        {
                            // check for interruption every 8192 values
                            rcounter += 1;
                            if (rcounter == 8192)
                            {
                                // rcounter carries over across rows and batches, and isInterrupted
                                // leaves the interrupt status set when this is thrown.
                                if (cThread.isInterrupted()) throw new InterruptedException("Current thread has been interrupted");
                                rcounter = 0;
                            }

                            String rct_fullname = flattennames[bt2];

                            Object rct_val = rec[bt2];

                            Option localisoptional = appendone ? legacy_and_ef_flags[bt2] : TextUtil.MODULE$.defaultFlag;

                            if (multilevel[bt2])
                            {
                                engine.handleTagWithNested(rct_fullname, tf, activetags, rct_val, localisoptional, context.child(colnames[bt2], rct_val, null));
                            }
                            else
                            {
                                // get() needs the chosen Option to hold a value; those from
                                // ColumnFlagResolver always do.
                                engine.handleMetadata(tf,
                                rct_fullname, rct_val, BoxesRunTime.unboxToBoolean(localisoptional.get()));
                            }
                        }
                    }
                }

                if (bufferless)
                {
                    TemplateNode.SetUtil.forEach(TextUtil.identitySet((Set)activetags), new EmptyTagCounter(tf));
                }
                else
                {
                    // No batch ran, so the templater is resized to zero for the active tags.
                    if (firstloop)
                        tf.resize(allnames, 0);
                }
            }
            // True when at least one column matched, even with no rows; fill never closes the
            // ResultSet.
            return Predef$.MODULE$.refArrayOps((Object[])colnames).nonEmpty();
        }
        catch (Throwable thrown)
        {
            // SQLException and InterruptedException pass through unwrapped even though fill
            // declares neither.
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
