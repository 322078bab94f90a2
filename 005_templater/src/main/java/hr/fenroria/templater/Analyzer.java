/*
 * Decides which keys of an object take which template tags under a given prefix. It reads the tags
 * below the prefix from TemplateFields, assigns each tag to the first String key that qualifies
 * it, and stops as soon as a key is not a String. The result is packed into
 * TemplateFiller.Analysis for processKeys.
 */
package hr.fenroria.templater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Matches the keys of an object against the template tags below a prefix.
 */
final class Analyzer {

    /**
     * A stateless singleton; callers reach the static analyze method through it.
     */
    public static Analyzer instance = new Analyzer();

    private Analyzer() {
    }

    public static TemplateFiller.Analysis analyze(String lastName, Set<?> keys, ITemplater template) {

        // This set is reduced in place as keys take tags, so whatever is left at the end is
        // returned as the unmatched tags.
        LinkedHashSet<String> tags = TemplateFields.instance.fields(lastName, template);
        ArrayList<String> matched = new ArrayList<String>(tags.size());
        LinkedHashSet<String> consumed = new LinkedHashSet<String>();

        // Cleared by the first non-String key, which ends the scan and makes the analysis unusable
        // to processKeys.
        boolean allMatch = true;

        ArrayList<String> toConsume = new ArrayList<String>(tags.size());
        Iterator<?> iter = keys.iterator();
        // Keys are tried in the set's iteration order; a tag taken by an earlier key is gone from
        // `tags` before later keys are tested.
        while (allMatch && iter.hasNext()) {
            Object objComponentName = iter.next();
            if (objComponentName instanceof String) {
                String componentName = (String)objComponentName;
                Iterator<String> tagsIter = tags.iterator();
                // The length of a tag that names exactly this key, with no nested part.
                int lengthWreck = lastName.length() + componentName.length();
                while (tagsIter.hasNext()) {
                    String tagTreeName = tagsIter.next();
                    if (TextUtils.matchesQualifiedName(tagTreeName, lastName, componentName)) {
                        // With lastName "a." and key "b" the exact length is 3, so "a.b" is taken;
                        // "a.b.c" is also taken unless the key set itself contains "a.b.c", in
                        // which case that key takes it when its own turn comes.
                        if (lengthWreck == tagTreeName.length() || !keys.contains(tagTreeName)) {
                            // the tag is exactly this key, or no other key names it
                            toConsume.add(tagTreeName);
                        }
                    }
                }
                // A key is recorded as matched only if it took at least one tag.
                if (!toConsume.isEmpty()) {
                    matched.add(componentName);
                    // remove processed tags
                    for (int i = 0; i < toConsume.size(); i++) {
                        String tagTreeName = toConsume.get(i);
                        consumed.add(tagTreeName);
                        tags.remove(tagTreeName);
                    }
                    toConsume.clear();
                }
            } else {
                // not string so not simple structure for given level
                allMatch = false;
            }
        }
        // The leftover tags fill the Analysis `consumed` slot and the taken tags fill `remaining`.
        return new TemplateFiller.Analysis(allMatch, tags, matched, consumed);
    }


}
