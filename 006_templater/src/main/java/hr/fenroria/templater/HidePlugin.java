package hr.fenroria.templater;

final class HidePlugin implements ValueLookup {

    public static final ValueLookup INSTANCE = new HidePlugin();
    private final static char[] HIDE_TOKEN = "hide".toCharArray();


    public HidePlugin() {
    }


    @Override
    public Object lookup(Object value, String tag) {
        return TemplaterUtil.matchesIgnoreCase(tag, HIDE_TOKEN) ? "" : value;
    }
}
