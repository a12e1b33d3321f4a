package de.obvara.tools.jackson;

import com.fasterxml.jackson.databind.util.StdConverter;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import java.util.Map;

/**
 * For {@code @JsonDeserialize(converter = ...)}: turns the plain Java value that Jackson reads
 * for a JSON object into an {@link IArgs}; nested objects become nested args, arrays lists.
 */
public class JavaToArgsConverter extends StdConverter<Map<String, Object>, IArgs> {

	@Override
	public IArgs convert(Map<String, Object> value) {
		return (IArgs) ArgTools.toArgsValue(value);
	}
}
