/*
 * Builds the process-wide expression and template evaluators for the TRUSTED and UNTRUSTED modes.
 * Both modes share one chain: dynamic arguments, thread context and activity context first, then
 * the namespace maps, with aliases resolved before lookup. Trusted mode gets the app, counters,
 * entity, identifiers, nlsstr, nlsmsg and time namespaces plus system, environment, properties and
 * secret. Untrusted mode gets the first group, and reaches the second only through a
 * RestrictedStringEvaluator, and only when an allow or block regex property is configured. Each
 * mode's template evaluator wraps the same resolver as its expression evaluator.
 */
package de.obvara.cloudsuite.gears.fsm.initializer;

import de.obvara.spring.properties.PropertySourceResolver;
import de.obvara.tools.application.ApplicationResolver;
import de.obvara.tools.crypto.SecretResolver;
import de.obvara.tools.expression.ActivityContextAwareResolver;
import de.obvara.tools.expression.AliasResolver;
import de.obvara.tools.expression.CountersResolver;
import de.obvara.tools.expression.DynamicArgsResolver;
import de.obvara.tools.expression.EntityResolver;
import de.obvara.tools.expression.EnvironmentResolver;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.IdentifiersResolver;
import de.obvara.tools.expression.MapResolver;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.MutableResolver;
import de.obvara.tools.expression.NLSMessageResolver;
import de.obvara.tools.expression.NLSStringResolver;
import de.obvara.tools.expression.RestrictedStringEvaluator;
import de.obvara.tools.expression.ScopedResolver;
import de.obvara.tools.expression.SystemResolver;
import de.obvara.tools.expression.TaggedStringEvaluator;
import de.obvara.tools.expression.TemplateEvaluator;
import de.obvara.tools.expression.ThreadContextAwareResolver;
import de.obvara.tools.expression.TimeResolver;
import de.obvara.tools.lang.Aliases;

import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class EvaluatorInitializer
		implements ApplicationContextInitializer<ConfigurableApplicationContext> {

	/**
	 * Regex that RestrictedStringEvaluator receives as its allow pattern for untrusted content.
	 */
	private static final String ALLOW_PATTERN_PROPERTY = "gears.core.expressions.untrusted.allow";

	/**
	 * Regex that RestrictedStringEvaluator receives as its block pattern for untrusted content.
	 */
	private static final String BLOCK_PATTERN_PROPERTY = "gears.core.expressions.untrusted.block";

	/**
	 * Each call builds a fresh scoped chain. The given resolvers are added after the three base
	 * resolvers, in argument order. With no arguments, only the base resolvers remain.
	 */
	private IStringEvaluator createResolver(IStringEvaluator... resolvers) {
		ScopedResolver resolver = ScopedResolver.create(new DynamicArgsResolver(),
				// values from the current thread context
				new ThreadContextAwareResolver(),
				// values from the current activity context
				new ActivityContextAwareResolver()
		);
		Stream.of(resolvers).forEach(resolver::addResolver);
		// resolve aliases before lookup
		return new MutableResolver(new AliasResolver(resolver, Aliases.get()::resolve));
	}

	/**
	 * Lenient tagged decoration of the resolver, so template text is evaluated with the same
	 * namespaces as expressions.
	 */
	private IStringEvaluator createTemplateEvaluator(IStringEvaluator resolver) {
		return TaggedStringEvaluator.decorateLenient(resolver);
	}

	private Pattern getPattern(ConfigurableApplicationContext applicationContext,
			String name) {
		String value = applicationContext.getEnvironment().getProperty(name);
		// A missing property yields null, meaning "no pattern". An invalid regex throws
		// PatternSyntaxException here and aborts context initialization.
		return value == null ? null : Pattern.compile(value);
	}

	@Override
	public void initialize(ConfigurableApplicationContext applicationContext) {
		// The same namespace maps are reused by both modes, so each resolver in them has only one
		// instance.
		IStringEvaluator unsafeNamespaces = MapResolver.createStrict()
				.put("system", new SystemResolver())
				.put("environment", new EnvironmentResolver())
				.put("properties",
						new PropertySourceResolver(applicationContext.getEnvironment()))
				.put("secret", new SecretResolver());
		IStringEvaluator safeNamespaces = MapResolver.createStrict()
				.put("app", new ApplicationResolver())
				.put("counters", new CountersResolver())
				.put("entity", new EntityResolver())
				.put("identifiers", new IdentifiersResolver())
				.put("nlsstr",
						new NLSStringResolver(applicationContext.getClassLoader()))
				.put("nlsmsg",
						new NLSMessageResolver(applicationContext.getClassLoader()))
				.put("time", new TimeResolver())
		;

		// The trusted chain adds the safe namespaces before the unsafe ones.
		IStringEvaluator trustedResolver = createResolver(safeNamespaces, unsafeNamespaces);
		ExpressionEvaluator.set(Mode.TRUSTED, trustedResolver);
		TemplateEvaluator.set(Mode.TRUSTED, createTemplateEvaluator(trustedResolver));

		// build the evaluator for less trusted content
		Pattern allowPattern = getPattern(applicationContext, ALLOW_PATTERN_PROPERTY);
		Pattern blockPattern = getPattern(applicationContext, BLOCK_PATTERN_PROPERTY);
		// If neither property is set, untrusted content cannot reach the system, environment,
		// properties or secret namespaces at all. If either property is set, those namespaces go
		// through the restricted evaluator, and the other pattern may be null.
		IStringEvaluator untrustedResolver = allowPattern == null && blockPattern == null
				? createResolver(safeNamespaces)
				// unsafe namespaces only through the configured patterns
				: createResolver(safeNamespaces,
						new RestrictedStringEvaluator(unsafeNamespaces, allowPattern,
								blockPattern));
		ExpressionEvaluator.set(Mode.UNTRUSTED, untrustedResolver);
		TemplateEvaluator.set(Mode.UNTRUSTED, createTemplateEvaluator(untrustedResolver));
	}
}
