package de.obvara.tools.ipc;

import de.obvara.tools.functor.IArgs;

import java.io.IOException;

/**
 * Converts the values of an interprocess call through the {@link IPCScope} of the current
 * thread. Without a scope, values pass unchanged.
 */
public class IPCMarshaller {

	public IPCMarshaller() {
		super();
	}

	public Object marshal(Object value) throws IOException {
		IIPCScope scope = IPCScope.lookup();
		if (scope == null) {
			return value;
		}
		return scope.marshal(value);
	}

	public void unmarshal(IArgs args) throws IOException {
		IIPCScope scope = IPCScope.lookup();
		if (scope != null) {
			scope.unmarshal(args);
		}
	}

}
