/*
 * Factory that ignores its arguments and builds a new HTTPServiceContainer on each
 * basicCreateInstance call.
 */
package de.obvara.service.uls.http;

import de.obvara.service.container.CommonServiceContainerFactory;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.tools.functor.IArgs;

public class HTTPServiceContainerFactory extends CommonServiceContainerFactory {

	@Override
	protected IServiceContainerContainer basicCreateInstance(IArgs args) {
		return new HTTPServiceContainer();
	}

}
