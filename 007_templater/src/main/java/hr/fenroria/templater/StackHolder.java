/*
 * Keeps one ValueStack of StackEntry values, built once from the empty tree when the class loads
 * and shared through getStack.
 */
package hr.fenroria.templater;

final class StackHolder {
    public static final StackHolder INSTANCE = new StackHolder();
    private static final ValueStack<StackEntry> stack;

    static {
        StackModule module = StackModule.INSTANCE;
        stack = new ValueStack(EmptyTree.INSTANCE);
    }

    public static ValueStack<StackEntry> getStack() {
        return stack;
    }

    public StackHolder() {
    }
}
