package de.obvara.cloudsuite.gears.service.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

/**
 * Gives the JAX-RS JSON providers an {@link ObjectMapper} that writes an {@link IArgs} as a JSON
 * object: each binding becomes a member, an unnamed binding under its position.
 */
@Provider
public class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

	private static class ArgsSerializer extends StdSerializer<IArgs> {

		private static final long serialVersionUID = 1L;

		ArgsSerializer() {
			super(IArgs.class);
		}

		@Override
		public void serialize(IArgs args, JsonGenerator generator, SerializerProvider provider)
				throws IOException {
			provider.defaultSerializeValue(ArgTools.toJavaDeep(args), generator);
		}
	}

	private final ObjectMapper mapper = new ObjectMapper()
			.registerModule(new SimpleModule().addSerializer(IArgs.class, new ArgsSerializer()));

	@Override
	public ObjectMapper getContext(Class<?> type) {
		return mapper;
	}
}
