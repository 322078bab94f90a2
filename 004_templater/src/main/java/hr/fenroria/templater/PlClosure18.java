package hr.fenroria.templater;

final class PlClosure18 extends Supplier<Nothing> implements Mapper {
    @Override
    public final Object get() {
        throw new IllegalArgumentException(new StringAppender().append("can't find attribute Id ").append(id).toString());
    }

    private final String id;
    public PlClosure18(String id) {
        super();
        this.id = id;
    }
}
