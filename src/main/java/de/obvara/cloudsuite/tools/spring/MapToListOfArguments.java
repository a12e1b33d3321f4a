package de.obvara.cloudsuite.tools.spring;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.convert.converter.Converter;

/**
 * Converts a map of maps, such as the entries "0", "1", ... that Spring binds from indexed
 * properties, to a list of {@link IArgs}: one args per map value, in the order of the map.
 */
public class MapToListOfArguments implements Converter<Map<?, ?>, List<IArgs>> {

	@Override
	public List<IArgs> convert(Map<?, ?> source) {
		List<IArgs> result = new ArrayList<>();
		for (Object value : source.values()) {
			result.add((IArgs) ArgTools.toArgsValue(value));
		}
		return result;
	}
}
