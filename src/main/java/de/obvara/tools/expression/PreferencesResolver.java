package de.obvara.tools.expression;

import de.obvara.tools.functor.IArgs;
import de.obvara.tools.preferences.IPreferences;
import de.obvara.tools.preferences.PreferencesFactory;

/**
 * Resolves "key", or "node/key" with a node path whose names are separated by "/", to the value
 * of key in the node below the preferences of {@link #getPreferences()}.
 */
public abstract class PreferencesResolver implements IStringEvaluator {

	/**
	 * Resolves in the main node of the application's preferences.
	 */
	public static class PreferencesResolverMain extends PreferencesResolver {

		@Override
		protected IPreferences getPreferences() {
			return PreferencesFactory.get().getMain();
		}
	}

	/**
	 * Resolves in the root node of the application's preferences.
	 */
	public static class PreferencesResolverRoot extends PreferencesResolver {

		@Override
		protected IPreferences getPreferences() {
			return PreferencesFactory.get().getRoot();
		}
	}

	@Override
	public Object evaluate(String expression, IArgs args) throws EvaluationException {
		IPreferences preferences = getPreferences();
		int index = expression.lastIndexOf('/');
		if (index >= 0) {
			preferences = preferences.node(expression.substring(0, index));
		}
		String value = preferences.get(expression.substring(index + 1), null);
		if (value == null) {
			throw new EvaluationException("no preference '" + expression + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	protected abstract IPreferences getPreferences();
}
