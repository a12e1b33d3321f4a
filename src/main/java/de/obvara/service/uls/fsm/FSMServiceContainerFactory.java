/*
 * Creates a new FSMServiceContainer for every instance request and ignores the supplied arguments.
 */
package de.obvara.service.uls.fsm;

import de.obvara.service.container.CommonServiceContainerFactory;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.tools.functor.IArgs;

public class FSMServiceContainerFactory extends CommonServiceContainerFactory {

	public FSMServiceContainerFactory() {
		super();
	}

	@Override
	protected IServiceContainerContainer basicCreateInstance(IArgs args) {
		return new FSMServiceContainer();
	}
}
