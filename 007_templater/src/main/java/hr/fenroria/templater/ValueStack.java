/*
 * Walks the leaves of a binary tree from left to right and yields one value per resolve call.
 * Unvisited subtrees wait on a fixed array stack of 33 slots. Callers check isNotEmpty before each
 * resolve.
 */
package hr.fenroria.templater;

final class ValueStack<V> {
    private int top = 0;
    private final Object[] elements = new Object[33];

    public final boolean isNotEmpty() {
        return this.top != 0;
    }

    private Tree<V> pop() {
        this.top--;
        return (Tree) this.elements[this.top];
    }

    private <V2> void push(Tree<V2> tree) {
        this.elements[this.top] = tree;
        this.top++;
    }

    /**
     * An empty tree is not pushed, so the stack then starts with nothing to resolve.
     */
    public ValueStack(Tree<V> tree) {
        EmptyTree empty = EmptyTree.INSTANCE;
        if (tree == null || !tree.equals(empty)) {
            push(tree);
        }
    }

    private static final String message = "";

    public final V resolve() {
        boolean isBranch;
        TreeBranch branch = null;
        while (true) {
            isBranch = false;
            Tree node = pop();
            if (node instanceof TreeBranch) {
                isBranch = true;
                branch = (TreeBranch) node;
                node = branch.left;
                Tree rest = branch.right;
                // E.g. for Branch(Leaf a, Branch(Leaf b, Leaf c)), the first call returns a and
                // leaves Branch(b, c) on top, so the next two calls return b and then c.
                if (node instanceof TreeLeaf) {
                    V value = (V) ((TreeLeaf) node).value;
                    push(rest);
                    return value;
                }
            }
            // The left subtree is itself a branch, so the right subtree is pushed first and the
            // left is popped and resolved before it.
            if (isBranch) {
                node = branch.left;
                Tree rest = branch.right;
                push(rest);
                push(node);
            } else if (node instanceof TreeLeaf) {
                return (V) ((TreeLeaf) node).value;
            } else {
                if (EmptyTree.INSTANCE.equals(node)) {
                    throw new IllegalStateException(message);
                }
                throw new MatchError(node);
            }
        }
    }
}
