/*
 * Tracks the highest table id and pivot cacheId in a workbook, plus the names already taken, so
 * that new parts and ranges can get values that do not collide. The constructor scans all table
 * and pivot table parts through the two listener functions, which raise maxId and maxCacheId. It
 * then increments both so they hold the next unused number. isNameUsed and nextTempRangeName work
 * on the two name sets.
 */
package hr.fenroria.templater;

import java.util.HashSet;

final class CacheIdTracker {
    int maxId = 0;
    int maxCacheId = 0;

    private int tempCounter = 0;

    final HashSet<String> usedNames = new HashSet<>();
    final HashSet<String> tempNames = new HashSet<>();

    public boolean isNameUsed(String name) {
        return usedNames.contains(name) || tempNames.contains(name);
    }

    public String nextTempRangeName() {
        String tempName;
        do {
            // The counter advances on every attempt, so this tracker never reissues a name, and
            // names already in usedNames or tempNames are skipped.
            tempName = "temp_range_" + tempCounter++;
        } while (isNameUsed(tempName));
        tempNames.add(tempName);
        return tempName;
    }

    /**
     * For example, table ids 1 and 3 give maxId 4; with no ids found, it ends at 1.
     */
    public CacheIdTracker(Workbook workbook) {
        workbook.partsOfType(ContentTypes.INSTANCE.tableContentType).forEach(new IdAttributeListener(this));
        maxId++;

        workbook.partsOfType(ContentTypes.INSTANCE.pivotTableContentType).forEach(new CacheIdAttributeListener(this));
        maxCacheId++;
    }

    static public final class CacheKey implements Tuple, Mapper {
        final String name;
        final int index;

        public CacheKey(String name, int index) {
            this.name = name;
            this.index = index;
        }

        @Override
        public String productPrefix() {
            return "Id";
        }

        @Override
        public int productArity() {
            return 2;
        }

        @Override
        public Object productElement(int n) {
            switch (n) {
                case 0:
                    return this.name;
                case 1:
                    return index;
                default:
                    throw new IndexOutOfBoundsException(Integer.valueOf(n).toString());
            }
        }

        @Override
        public Cursor<Object> productIterator() {
            return ArrayOps2.INSTANCE.productIterator(this);
        }

        @Override
        public boolean canEqual(Object other) {
            return other instanceof CacheKey;
        }

        @Override
        public int hashCode() {
            // Mixes a fixed seed with the hash of name and then with index, and finalizes with the
            // arity 2, so equal name and index always give equal hashes.
            return DefaultUnprocessedHandler.finalizeHash(DefaultUnprocessedHandler.mix(DefaultUnprocessedHandler.mix(-889275714, DefaultUnprocessedHandler.anyHash(name)), index), 2);
        }

        @Override
        public String toString() {
            return ArrayOps2.INSTANCE.productToString(this);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof CacheKey) {
                CacheKey that = (CacheKey) other;
                if ((this.name == null ? that.name == null : this.name.equals(that.name))
                        && this.index == that.index && this.canEqual(that)) {
                    return true;
                }
            }
            return false;
        }
    }
}
