/*
 * Fills paths missing from a target IArgs with default values held as a DTO list, a path-keyed map
 * or an IArgs tree. apply handles each source that is set and inserts a value only where the
 * target lacks the path. When expand is on, each leaf value first goes through trusted-mode
 * template evaluation against one shared static Args.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer;

import de.obvara.cloudsuite.gears.core.service.common.api.DtoArgumentDefinition;
import de.obvara.tools.expression.Mode;
import de.obvara.tools.expression.StringEvaluatorTools;
import de.obvara.tools.expression.TemplateEvaluator;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.lang.LangTools;

import java.util.List;
import java.util.Map;

/**
 * Transform argument definitions, optionally template-expanded in trusted
 * mode, into a given set of Args.
 *
 */
@SuppressWarnings("removal")
public class TrustedArgsTransformer {
	/**
	 * Created once and passed to every template evaluation by all instances.
	 */
	private static final Args ARGS = Args.create();

	private Map<String, Object> definitionMap;

	private List<DtoArgumentDefinition> definitionList;

	private IArgs definitionArgs;

	private boolean expand = false;

	public TrustedArgsTransformer(IArgs definitions, boolean expand) {
		definitionArgs = definitions;
		this.expand = expand;
	}

	public TrustedArgsTransformer(List<DtoArgumentDefinition> definitions, boolean expand) {
		definitionList = definitions;
		this.expand = expand;
	}

	public TrustedArgsTransformer(Map<String, Object> definitions, boolean expand) {
		definitionMap = definitions;
		this.expand = expand;
	}

	/**
	 * Add slots from the definitions to the given slots, where absent.
	 *
	 * @param args
	 *            The input {@link IArgs} root (that might be extended via this
	 *            method)
	 *
	 * @return the input args for chaining.
	 */
	public IArgs apply(IArgs args) {
		// dto style
		if (definitionList != null) {
			// Sources may be combined; since each fills only absent paths, the list wins over the
			// map, and the map over the plain args.
			for (DtoArgumentDefinition definition : definitionList) {
				String key = definition.getPath();
				Object value = definition.getValue();
				// The supplier leaves copying and expansion to putPathIfAbsent, so they are only
				// needed for absent paths.
				ArgTools.putPathIfAbsent(args, key, () -> expand(LangTools.copyDeep(value)));
			}
		}
		// jackson style
		if (definitionMap != null) {
			for (Map.Entry<String, Object> entry : definitionMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				ArgTools.putPathIfAbsent(args, key, () -> expand(LangTools.copyDeep(value)));
			}
		}
		// plain style
		if (definitionArgs != null) {
			// Expansion rewrites the copy, not definitionArgs, before merging deep.
			IArgs tmpArgs = definitionArgs.copy();
			ArgTools.applyDeep(tmpArgs, binding -> {
				return expand(binding.getValue());
			});
			ArgTools.putAllIfAbsentDeep(args, tmpArgs);
		}
		return args;
	}

	protected Object expand(Object value) {
		Object newValue = value;
		if (isExpand()) {
			newValue = LangTools.applyDeep(newValue, binding -> {
				Object member = binding.getValue();
				try {
					// If a leaf fails to evaluate, it is kept unchanged and apply does not fail.
					member = StringEvaluatorTools.evaluate(TemplateEvaluator.get(Mode.TRUSTED), member, ARGS);
					return LangTools.copyDeep(member);
				} catch (Exception ex) {
					return member;
				}
			});
		}
		// Runs whether expansion is enabled or not.
		newValue = ArgTools.toArgsValue(newValue);
		// null is mapped to UNDEFINED
		return newValue == null ? ArgTools.UNDEFINED : newValue;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	/**
	 * Replaces one source without clearing the others; the list form can only be set by a
	 * constructor.
	 */
	public void setDefinitions(IArgs definitions) {
		definitionArgs = definitions;
	}

	public void setDefinitions(Map<String, Object> definitions) {
		definitionMap = definitions;
	}

}
