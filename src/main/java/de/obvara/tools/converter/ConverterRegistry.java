package de.obvara.tools.converter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The converters of the application, found by target type and the source's type.
 */
public class ConverterRegistry {

	private static final ConverterRegistry Instance = new ConverterRegistry();

	public static ConverterRegistry get() {
		return Instance;
	}

	private final List<IConverter<?, ?>> converters = new CopyOnWriteArrayList<IConverter<?, ?>>();

	/**
	 * Converts source with the first converter registered for targetType whose source type
	 * source is an instance of. null, and a source no converter takes, are returned unchanged.
	 */
	@SuppressWarnings("unchecked")
	public Object convert(Object source, Class<?> targetType) throws ConversionException {
		for (IConverter<?, ?> converter : converters) {
			if (converter.getTargetType() == targetType && converter.getSourceType().isInstance(source)) {
				return ((IConverter<Object, ?>) converter).convert(source);
			}
		}
		return source;
	}

	public void register(IConverter<?, ?> converter) {
		converters.add(converter);
	}
}
