/*
 * Runs EvaluatorInitializer on a bare Spring context that holds two properties and, if given,
 * untrusted allow and block patterns, then evaluates expressions through the process-wide
 * evaluators of each Mode. save() records the evaluators of every mode before any test, and
 * restore() puts them back afterwards. Each test calls initialize() first, so the untrusted
 * evaluator it checks is the one built from its own patterns.
 */
package de.obvara.cloudsuite.gears.fsm.initializer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.TemplateEvaluator;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The untrusted evaluator reaches the system, environment and properties namespaces only through
 * the allow and block patterns; the trusted one always does.
 */
class EvaluatorInitializerTest {

	private static final String OPEN = "properties.open.x";

	private static final String SECRET = "properties.secret.x";

	private static final String SYSTEM = "system.java.version";

	/**
	 * Index 0 holds the expression evaluator and index 1 the template evaluator of the same mode.
	 */
	private static final Map<Mode, IStringEvaluator[]> saved = new HashMap<>();

	@BeforeAll
	static void save() {
		for (Mode mode : Mode.values()) {
			saved.put(mode, new IStringEvaluator[] { ExpressionEvaluator.get(mode), TemplateEvaluator.get(mode) });
		}
	}

	/**
	 * The evaluators are process-wide: those of an application started before are put back.
	 */
	@AfterAll
	static void restore() {
		saved.forEach((mode, evaluators) -> {
			ExpressionEvaluator.set(mode, evaluators[0]);
			TemplateEvaluator.set(mode, evaluators[1]);
		});
	}

	/**
	 * Runs the initializer on a context holding the two properties and the given patterns
	 * (null: not set).
	 */
	private static void initialize(String allow, String block) {
		Map<String, Object> properties = new HashMap<>();
		// The keys have no "properties." prefix; the expressions reach them as properties.open.x
		// and properties.secret.x.
		properties.put("open.x", "o");
		properties.put("secret.x", "s");
		if (allow != null) {
			properties.put("gears.core.expressions.untrusted.allow", allow);
		}
		if (block != null) {
			properties.put("gears.core.expressions.untrusted.block", block);
		}
		// The context is closed by try-with-resources right after initialize, and the tests still
		// read the evaluators it set.
		try (GenericApplicationContext context = new GenericApplicationContext()) {
			// addFirst puts these properties ahead of every other source in the environment, so
			// they win over any same-named ones.
			context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
			new EvaluatorInitializer().initialize(context);
		}
	}

	private static Object untrusted(String expression) throws EvaluationException {
		return ExpressionEvaluator.get(Mode.UNTRUSTED).evaluate(expression, null);
	}

	@Test
	void withoutPatternsOnlyTheTrustedEvaluatorReachesTheUnsafeNamespaces() throws Exception {
		initialize(null, null);
		IStringEvaluator trusted = ExpressionEvaluator.get(Mode.TRUSTED);
		assertThat(trusted.evaluate(SECRET, null)).isEqualTo("s");
		assertThat(trusted.evaluate(SYSTEM, null)).isEqualTo(System.getProperty("java.version"));
		// With no patterns the untrusted evaluator refuses even the harmless-looking property, and
		// the system namespace as well.
		assertThatThrownBy(() -> untrusted(OPEN)).isInstanceOf(EvaluationException.class);
		assertThatThrownBy(() -> untrusted(SYSTEM)).isInstanceOf(EvaluationException.class);
	}

	@Test
	void allowPatternLetsOnlyMatchingExpressionsThrough() throws Exception {
		// The pattern is a regular expression with escaped dots that matches only
		// properties.open.x, so the secret and the system expression stay refused.
		initialize("properties\\.open\\..*", null);
		assertThat(untrusted(OPEN)).isEqualTo("o");
		assertThatThrownBy(() -> untrusted(SECRET)).isInstanceOf(EvaluationException.class);
		assertThatThrownBy(() -> untrusted(SYSTEM)).isInstanceOf(EvaluationException.class);
	}

	@Test
	void blockPatternStopsMatchingExpressionsAndLetsTheOthersThrough() throws Exception {
		// With only a block pattern, anything it does not match goes through, including the system
		// namespace.
		initialize(null, ".*secret.*");
		assertThatThrownBy(() -> untrusted(SECRET)).isInstanceOf(EvaluationException.class);
		assertThat(untrusted(OPEN)).isEqualTo("o");
		assertThat(untrusted(SYSTEM)).isEqualTo(System.getProperty("java.version"));
	}
}
