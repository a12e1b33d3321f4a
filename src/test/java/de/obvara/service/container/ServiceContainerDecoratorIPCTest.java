/*
 * ScopedService, on an "open" request, sets an IPC scope. That scope's marshal prefixes
 * "marshalled " and its unmarshal puts "unmarshalled" = true into the args. Every call returns
 * that arg. The test creates two sessions and opens a scope in session one. It then checks that
 * the scope marshals the opening call's result and is cleared from the thread afterwards. It also
 * checks that the scope comes back only for later calls of the same session.
 */
package de.obvara.service.container;

import static de.obvara.service.container.ElementServiceContainer.args;
import static org.assertj.core.api.Assertions.assertThat;

import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.common.CommonService;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.ipc.IIPCScope;
import de.obvara.tools.ipc.IPCScope;

import org.junit.jupiter.api.Test;

/**
 * The IPC scope a service opens in a session marshals that call's result and is back for the next
 * calls of the session.
 */
class ServiceContainerDecoratorIPCTest {

	/** "open" opens a scope; each call answers whether a scope unmarshalled its args. */
	public static class ScopedService extends CommonService {
		@Override
		public void invoke(IServiceRequest request, IServiceResponse response) {
			if ("open".equals(request.getName())) {
				IPCScope.set(new IIPCScope() {
					@Override
					public Object marshal(Object value) {
						return "marshalled " + value;
					}

					@Override
					public void unmarshal(IArgs args) {
						args.put("unmarshalled", true);
					}
				});
			}
			// When no scope unmarshalled the args, the value is null. The opening call therefore
			// returns "marshalled null": its own scope was set too late to unmarshal its args but
			// still marshals its result.
			response.setValue(request.getArgs().get("unmarshalled"));
		}
	}

	@Test
	void scopeIsKeptInTheSessionFromOneCallToTheNext() throws Exception {
		ElementServiceContainer container = ElementServiceContainer.create("<extension><container/><service id='ipc'>"
				+ "<implementor class='" + ScopedService.class.getName() + "'/></service></extension>");
		container.start();
		try {
			IServiceContainerSession one = (IServiceContainerSession) container.invoke("ipc", "x",
					args("_session", args("perform", "create")));
			IServiceContainerSession two = (IServiceContainerSession) container.invoke("ipc", "x",
					args("_session", args("perform", "create")));

			assertThat(container.invoke("ipc", "open", args("_session", one.getId()))).isEqualTo("marshalled null");
			// After the call, the current thread holds no scope.
			assertThat(IPCScope.lookup()).isNull();
			// In session one, the stored scope sets the arg to true and marshals it, giving
			// "marshalled true".
			assertThat(container.invoke("ipc", "call", args("_session", one.getId()))).isEqualTo("marshalled true");
			// Session two and calls without a session never see session one's scope.
			assertThat(container.invoke("ipc", "call", args("_session", two.getId()))).isNull();
			assertThat(container.invoke("ipc", "call", args())).isNull();
		} finally {
			container.stop();
		}
	}
}
