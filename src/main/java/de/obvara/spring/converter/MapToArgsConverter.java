package de.obvara.spring.converter;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import java.util.Map;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a map to an {@link IArgs}; nested maps, also those in lists, become nested args.
 */
public class MapToArgsConverter implements Converter<Map<?, ?>, IArgs> {

	@Override
	public IArgs convert(Map<?, ?> source) {
		return (IArgs) ArgTools.toArgsValue(source);
	}
}
