/*
 * Hands out table names with indexes, and temporary range names, that do not collide within one
 * package. The constructor scans existing table and pivot table parts and leaves tableIndex and
 * cacheIndex one above the highest numeric id it finds. nextTableId and nextTempRangeName then
 * count upward, skip any candidate already in tableNames or rangeNames, and record each name they
 * return. isNameTaken checks both sets.
 */
package hr.fenroria.templater;

import java.util.HashSet;

import scala.Product;
import scala.Product$class;
import scala.Serializable;
import scala.collection.Iterator;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.ScalaRunTime$;
import scala.runtime.Statics;

final class IdGenerator {
    /**
     * Next table index to try. After construction it is one more than the largest table id in the
     * package, or 1 when there is none.
     */
    int tableIndex = 0;
    /**
     * Counter for temp range names, starting from 0 on each instance.
     */
    private int rangeIndex = 0;
    /**
     * After construction, one more than the largest pivot cacheId in the package, or 1 when there
     * is none.
     */
    int cacheIndex = 0;
    final HashSet<String> tableNames = new HashSet();
    final HashSet<String> rangeNames = new HashSet();

    public final boolean isNameTaken(String name) {
        if (!this.tableNames.contains(name) && !this.rangeNames.contains(name)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Advances tableIndex past every index whose "Table<n>" name is already registered, then
     * registers and returns the first free one. With tableIndex 8 and "Table8" taken, it returns
     * name "Table9" with index 9 and leaves tableIndex at 10.
     */
    public final IdGenerator.TableId nextTableId() {
        int index;
        String name;
        do {
            index = this.tableIndex;
            this.tableIndex++;
            name = (new scala.collection.mutable.StringBuilder()).append((Object) "Table").append(BoxesRunTime.boxToInteger(index)).toString();
        } while (this.tableNames.contains(name));

        this.tableNames.add(name);
        return new IdGenerator.TableId(name, index);
    }

    /**
     * Uses the same counting scheme as nextTableId with the "temp_range_" prefix; on a fresh
     * instance the first call returns "temp_range_0" unless that name is registered.
     */
    public final String nextTempRangeName() {
        String name;
        do {
            int index = this.rangeIndex;
            this.rangeIndex++;
            name = (new scala.collection.mutable.StringBuilder()).append((Object) "temp_range_").append(BoxesRunTime.boxToInteger(index)).toString();
        } while (this.rangeNames.contains(name));

        this.rangeNames.add(name);
        return name;
    }

    public IdGenerator(OpcPackage pkg) {
        // Parts whose root element has an empty "id" attribute are skipped; for the others,
        // tableIndex is raised to the parsed value when that value is larger.
        pkg.findPartsByContentType(ContentTypes.INSTANCE.tableType).foreach(new AbstractFunction1<PackagePart, BoxedUnit>() {
            @Override
            public final BoxedUnit apply(PackagePart value) {
                PackagePart part = (PackagePart) value;
                String attribute;
                if ((attribute = part.getRootElement().getAttribute("id")).length() > 0) {
                    int tableIndex = IdGenerator.this.tableIndex;
                    DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                    IdGenerator.this.tableIndex = Math.max(tableIndex, docxXmlUtils.parseDecimal(attribute));
                }

                return BoxedUnit.UNIT;
            }
        });
        // Incrementing after the scan puts the first index handed out above every existing id; ids
        // 3 and 7 give tableIndex 8.
        this.tableIndex++;
        pkg.findPartsByContentType(ContentTypes.INSTANCE.pivotTableType).foreach(new AbstractFunction1<PackagePart, BoxedUnit>() {
            @Override
            public final BoxedUnit apply(PackagePart value) {
                PackagePart part = (PackagePart) value;
                String attribute;
                if ((attribute = part.getRootElement().getAttribute("cacheId")).length() > 0) {
                    int cacheIndex = IdGenerator.this.cacheIndex;
                    DocxXmlUtils docxXmlUtils = DocxXmlUtils.instance;
                    IdGenerator.this.cacheIndex = Math.max(cacheIndex, docxXmlUtils.parseDecimal(attribute));
                }

                return BoxedUnit.UNIT;
            }
        });
        // The same step for pivot cache ids.
        this.cacheIndex++;
    }

    /**
     * Immutable name and index pair in Scala case-class form. Equality and hash use both fields,
     * and toString prints the productPrefix with the fields, for example "Id(Table8,8)".
     */
    public static final class TableId implements Product, Serializable {
        final String name;
        final int index;

        public final String productPrefix() {
            return "Id";
        }

        public final int productArity() {
            return 2;
        }

        public final Object productElement(int n) {
            switch(n) {
                case 0:
                    return this.name;
                case 1:
                    return BoxesRunTime.boxToInteger(this.index);
                default:
                    throw new IndexOutOfBoundsException(BoxesRunTime.boxToInteger(n).toString());
            }
        }

        public final Iterator<Object> productIterator() {
            return ScalaRunTime$.MODULE$.typedProductIterator(this);
        }

        public final boolean canEqual(Object that) {
            return that instanceof IdGenerator.TableId;
        }

        @Override
        public final int hashCode() {
            // Mixes the name's hash and the index from a fixed seed and finalizes with the arity,
            // so equal TableIds get equal hashes.
            return Statics.finalizeHash(Statics.mix(Statics.mix(-889275714, Statics.anyHash(this.name)), this.index), 2);
        }

        @Override
        public final String toString() {
            return ScalaRunTime$.MODULE$._toString(this);
        }

        @Override
        public final boolean equals(Object that) {
            // Two TableIds are equal when their names are equal (two null names count as equal),
            // their indexes match and the other side's canEqual accepts this one.
            if (this != that) {
                int isTableId;
                if (that instanceof IdGenerator.TableId) {
                    isTableId = 1;
                } else {
                    isTableId = 0;
                }

                if (isTableId != 0) {
                    IdGenerator.TableId other = (IdGenerator.TableId) that;
                    String thisName = this.name;
                    String otherName = other.name;
                    if (thisName == null) {
                        if (otherName != null) {
                            return false;
                        }
                    } else if (!thisName.equals(otherName)) {
                        return false;
                    }

                    if (this.index == other.index && other.canEqual(this)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public TableId(String name, int index) {
            this.name = name;
            this.index = index;
            Product$class.$init$(this);
        }
    }
}
