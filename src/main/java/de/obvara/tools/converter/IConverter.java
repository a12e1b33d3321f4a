package de.obvara.tools.converter;

/**
 * Converts objects of the source type to the target type; registered in the
 * {@link ConverterRegistry}.
 */
public interface IConverter<S, T> {

	T convert(S source) throws ConversionException;

	/**
	 * @return The type of the objects this converter takes.
	 */
	Class<?> getSourceType();

	/**
	 * @return The type the registry finds this converter under.
	 */
	Class<?> getTargetType();
}
