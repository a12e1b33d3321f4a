package de.obvara.document.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The document types known to the application.
 */
public class DocumentOutlet {

	private static final DocumentOutlet instance = new DocumentOutlet();

	public static DocumentOutlet get() {
		return instance;
	}

	private final List<IDocumentType> documentTypes = new ArrayList<>();

	private DocumentOutlet() {
	}

	public synchronized void addDocumentType(IDocumentType documentType) {
		documentTypes.add(documentType);
	}

	public synchronized void clear() {
		documentTypes.clear();
	}

	/**
	 * @return a copy of the document types, in the order they were added
	 */
	public synchronized List<IDocumentType> getDocumentTypes() {
		return new ArrayList<>(documentTypes);
	}
}
