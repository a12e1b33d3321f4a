package de.obvara.tools.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConverterTools {

	/**
	 * Gives the elements of value as a list of type: null gives an empty list, a collection or an
	 * array gives its elements, any other value a list of itself.
	 *
	 * @throws ConversionException
	 *             when an element is not of type
	 */
	public static <T> List<T> convertAll(Object value, Class<T> type) throws ConversionException {
		Collection<?> elements;
		if (value == null) {
			elements = Collections.emptyList();
		} else if (value instanceof Collection) {
			elements = (Collection<?>) value;
		} else if (value instanceof Object[]) {
			elements = Arrays.asList((Object[]) value);
		} else {
			elements = Collections.singletonList(value);
		}
		List<T> result = new ArrayList<>(elements.size());
		for (Object element : elements) {
			if (element != null && !type.isInstance(element)) {
				throw new ConversionException("cannot convert " + element.getClass().getName() //$NON-NLS-1$
						+ " to " + type.getName()); //$NON-NLS-1$
			}
			result.add(type.cast(element));
		}
		return result;
	}

	private ConverterTools() {
	}
}
