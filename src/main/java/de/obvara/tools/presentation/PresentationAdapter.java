package de.obvara.tools.presentation;

/**
 * The presentation of an object that does not present itself.
 */
public class PresentationAdapter implements IPresentationSupport {

	/**
	 * @return The object itself if it is an {@link IPresentationSupport}, else an adapter showing
	 *         label.
	 */
	public static IPresentationSupport create(Object object, String label) {
		if (object instanceof IPresentationSupport) {
			return (IPresentationSupport) object;
		}
		return new PresentationAdapter(label);
	}

	private final String label;

	protected PresentationAdapter(String label) {
		super();
		this.label = label;
	}

	@Override
	public String getLabel() {
		return label;
	}

}
