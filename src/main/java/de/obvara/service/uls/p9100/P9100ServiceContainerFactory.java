/*
 * Factory that ignores its arguments and builds a new P9100ServiceContainer on each
 * basicCreateInstance call.
 */
package de.obvara.service.uls.p9100;

import de.obvara.service.container.CommonServiceContainerFactory;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.tools.functor.IArgs;

public class P9100ServiceContainerFactory extends CommonServiceContainerFactory {

	@Override
	protected IServiceContainerContainer basicCreateInstance(IArgs args) {
		return new P9100ServiceContainer();
	}

}
