/*
 * A shared empty sequence, INSTANCE, that also answers as a named descriptor with no values. Its
 * size queries report zero and empty, and its cursor is one shared empty cursor. The static block
 * sets name before it creates INSTANCE, so code reaching the class through INSTANCE finds the name
 * already assigned.
 */
package hr.fenroria.templater;

final class EmptyStream extends BaseSequence<NoValue> implements NamedDescriptor {

    public static final EmptyStream INSTANCE;
    private static final String name;

    // decodes the stored name with a rotating XOR key
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length <= 1) {
            state = 0;
        } else {
            state = 1;
        }
        String decoded;
        while (true) {
            if (state == 0) {
                char[] target = buffer;
                int position = index;
                while (true) {
                    char current = target[position];
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 85;
                            break;
                        case 1:
                            key = 92;
                            break;
                        case 2:
                            key = 92;
                            break;
                        case 3:
                            key = 18;
                            break;
                        case 4:
                            key = 105;
                            break;
                        case 5:
                            key = 87;
                            break;
                        default:
                            key = 101;
                            break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (limit != 0) {
                        break;
                    }
                    target = buffer;
                    position = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= index) {
                decoded = new String(buffer).intern();
                break;
            }
            state = 0;
        }
        name = decoded;
        INSTANCE = new EmptyStream();
    }

    @Override
    public Cursor<NoValue> cursor() {
        ErrorFactory errorFactory = ErrorFactory.INSTANCE;
        // Returns the same ErrorFactory.EMPTY cursor on every call instead of allocating a new
        // one.
        return ErrorFactory.EMPTY;
    }

    @Override
    public int knownSize() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reports zero values, which agrees with knownSize and isEmpty.
     */
    @Override
    public int getCount() {
        return 0;
    }

    /**
     * The lookup goes straight to Bootstrap by id and does not consult this instance or its count
     * of zero.
     */
    @Override
    public Object valueAt(int id) {
        return Bootstrap.lookup(id);
    }

    @Override
    public Cursor<Object> valueCursor() {
       // Builds a fresh DescriptorCursor over this descriptor on each call.
       return new DescriptorCursor(this);
    }

    @Override
    public final int hashCode() {
        // A fixed constant, so every EmptyStream instance, including ones made through the public
        // constructor, has the same hash.
        return 67081517;
    }

    public EmptyStream() {}
}
