/*
 * Derives a document's name by passing its systemId to DomUtil.baseName; the static initializer
 * creates the singleton.
 */
package hr.fenroria.templater;

final class DocumentNames
{
	public static DocumentNames INSTANCE;

	public static final String getDocumentName(final DocumentSource documentSource) {
		final DomUtil instance = DomUtil.INSTANCE;
		return DomUtil.baseName(documentSource.systemId);
	}

	public DocumentNames() {
		DocumentNames.INSTANCE = this;
	}

	static
	{
		new DocumentNames();
	}
}
