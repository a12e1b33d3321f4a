package de.obvara.service.container;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * The process-wide registry as the program uses it: containers register there, look each other up
 * by id, and take their default ids from what is registered.
 */
class ServiceContainerRegistryTest {

	@Test
	void containersAreLookedUpByIdAndReplacedBySameId() {
		IServiceContainerRegistry registry = ServiceContainerRegistry.get();
		CommonServiceContainer first = newContainer();
		registry.registerServiceContainer(first);
		CommonServiceContainer second = newContainer();
		CommonServiceContainer replacement = newContainer();
		try {
			// a new container's default id avoids the ids already registered
			assertThat(second.getId()).isNotEqualTo(first.getId());
			registry.registerServiceContainer(second);
			assertThat(registry.lookupServiceContainer(first.getId())).isSameAs(first);
			assertThat(registry.lookupServiceContainer(second.getId())).isSameAs(second);

			replacement.setId(first.getId());
			registry.registerServiceContainer(replacement);
			assertThat(registry.lookupServiceContainer(first.getId())).isSameAs(replacement);
			assertThat(registry.getServiceContainers()).contains(replacement, second)
					.doesNotContain(first);

			registry.unregisterServiceContainer(second);
			assertThat(registry.lookupServiceContainer(second.getId())).isNull();
		} finally {
			registry.unregisterServiceContainer(first);
			registry.unregisterServiceContainer(second);
			registry.unregisterServiceContainer(replacement);
		}
	}

	private static CommonServiceContainer newContainer() {
		return new CommonServiceContainer() {
			@Override
			protected boolean isBindToProtocolSessionDefault() {
				return false;
			}
		};
	}

}
