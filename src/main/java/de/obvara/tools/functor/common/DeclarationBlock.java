package de.obvara.tools.functor.common;

import de.obvara.tools.expression.EvaluationException;
import de.obvara.tools.expression.ExpressionEvaluator;
import de.obvara.tools.expression.IStringEvaluator;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.TaggedStringEvaluator;
import de.obvara.tools.functor.IArgs;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared arguments, in order: each a name and a value template. Evaluating the block gives each
 * argument that the args do not hold the value of its template.
 */
public class DeclarationBlock {

	private static class Declaration {

		private final String name;

		private final String value;

		Declaration(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	private final List<Declaration> declarations = new ArrayList<>();

	public DeclarationBlock() {
	}

	void add(String name, String value) {
		declarations.add(new Declaration(name, value));
	}

	public void clear() {
		declarations.clear();
	}

	/**
	 * Puts each declared argument missing from args, its template evaluated by the trusted
	 * expression evaluator ("${...}" tags are replaced).
	 */
	public void evaluate(IArgs args) throws EvaluationException {
		IStringEvaluator evaluator = TaggedStringEvaluator.decorate(ExpressionEvaluator.get(Mode.TRUSTED));
		for (Declaration declaration : declarations) {
			if (args.get(declaration.name) == null) {
				args.put(declaration.name, declaration.value == null ? null
						: evaluator.evaluate(declaration.value, args));
			}
		}
	}
}
