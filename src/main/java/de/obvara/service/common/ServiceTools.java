/*
 * Static helpers that route a service URI to a registered container and persist container and
 * service objects through one instrument. The instrument is looked up, or created on first use,
 * under a fixed key in the local directory store. Every insert, update and delete helper fetches
 * that instrument, applies the object operation, flushes, and only logs any exception instead of
 * passing it on. Container insert and delete also walk each context of the container and each
 * service inside it. The nested context class forwards its directory and class loader requests to
 * the same instrument.
 */
package de.obvara.service.common;

import de.obvara.claptz.IInstrument;
import de.obvara.claptz.InstrumentRegistry;
import de.obvara.claptz.InstrumentRegistryException;
import de.obvara.claptz.InstrumentTools;
import de.obvara.claptz.io.DirectoryInstrumentStore;
import de.obvara.service.api.ServiceException;
import de.obvara.service.container.IServiceContainerContainer;
import de.obvara.service.container.IServiceContainerContext;
import de.obvara.service.container.IServiceContainerService;
import de.obvara.service.container.ServiceContainerRegistry;
import de.obvara.tools.environment.file.IFileEnvironment;
import de.obvara.tools.exception.UnreachableCodeError;
import de.obvara.tools.functor.FunctorInternalException;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.IClassLoaderSupport;
import de.obvara.tools.reflect.ObjectCreationException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceTools {

	/**
	 * Holds no state and asks getProvider again on every call. A lookup or creation failure
	 * reaches the caller as an UnreachableCodeError, not as a checked exception.
	 */
	private static class NewServiceContainerContext implements
			IClassLoaderSupport, IFileEnvironment {

		@Override
		public File getBaseDir() {
			try {
				return getProvider().getBaseDir();
			} catch (ObjectCreationException | InstrumentRegistryException ex) {
				throw new UnreachableCodeError();
			}
		}

		@Override
		public ClassLoader getClassLoader() {
			try {
				return getProvider().getClassLoader();
			} catch (ObjectCreationException | InstrumentRegistryException ex) {
				throw new UnreachableCodeError();
			}
		}

		@Override
		public File getProfileDir() {
			try {
				return getProvider().getProfileDir();
			} catch (ObjectCreationException | InstrumentRegistryException ex) {
				throw new UnreachableCodeError();
			}
		}

		@Override
		public File getTempDir() {
			try {
				return getProvider().getTempDir();
			} catch (ObjectCreationException | InstrumentRegistryException ex) {
				throw new UnreachableCodeError();
			}
		}

		@Override
		public File getWorkingDir() {
			try {
				return getProvider().getWorkingDir();
			} catch (ObjectCreationException | InstrumentRegistryException ex) {
				throw new UnreachableCodeError();
			}
		}
	}

	private static final Logger Log = LoggerFactory.getLogger(ServiceTools.class);

	/**
	 * Declared as Object, but the instance implements both IClassLoaderSupport and
	 * IFileEnvironment, so callers cast to whichever view they need.
	 */
	static public Object createNewServiceContainerContext() {
		return new NewServiceContainerContext();
	}

	static public Object execute(String uriString, IArgs args,
			Map<String, Object> context) throws ServiceException {
		URI uri;
		try {
			// A syntactically bad string fails here, before any registry access.
			uri = new URI(uriString);
		} catch (URISyntaxException e) {
			throw new ServiceException("malformed uri", e);
		}
		String id = uri.getAuthority();
		try {
			IServiceContainerContainer container = ServiceContainerRegistry
					.get().lookupServiceContainer(id);
			if (container == null) {
				throw new FunctorInternalException("container '" + id
						+ "' not found");
			}
			return container.execute(uriString, args, context);
		} catch (ServiceException e) {
			throw e;
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
	}

	public static void extensionDeleteServiceContainer(
			IServiceContainerContainer object) {
		try {
			// The container is deleted first, then each service of each context. The context
			// objects themselves are never passed to objectDelete.
			IInstrument provider = getProvider();
			InstrumentTools.objectDelete(provider, "com.cabaret.service", object); //$NON-NLS-1$
			for (IServiceContainerContext context : object
					.getServiceContainerContexts()) {
				for (IServiceContainerService service : context
						.getServiceContainerServices()) {
					InstrumentTools.objectDelete(provider,
							"com.cabaret.service", service); //$NON-NLS-1$
				}
			}
			// Flush runs only after every delete succeeded; an exception midway skips the
			// remaining deletes and the flush, and is only logged.
			provider.flush();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Single-object form: deletes exactly one value and flushes.
	 */
	public static void extensionDeleteServiceContainerService(Object value) {
		try {
			IInstrument provider = getProvider();
			InstrumentTools.objectDelete(provider, "com.cabaret.service", value); //$NON-NLS-1$
			provider.flush();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	public static void extensionInsertServiceContainer(
			IServiceContainerContainer object) {
		try {
			IInstrument provider = getProvider();
			// Mirrors the delete walk: container, then every service of every context, then one
			// flush.
			InstrumentTools.objectInsert(provider, "com.cabaret.service", object); //$NON-NLS-1$
			IServiceContainerContext[] contexts = object
					.getServiceContainerContexts();
			for (IServiceContainerContext context : contexts) {
				IServiceContainerService[] services = context
						.getServiceContainerServices();
				for (IServiceContainerService service : services) {
					InstrumentTools.objectInsert(provider,
							"com.cabaret.service", service); //$NON-NLS-1$
				}
			}
			provider.flush();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}

	}

	public static void extensionInsertServiceContainerService(Object value) {
		try {
			IInstrument provider = getProvider();
			InstrumentTools.objectInsert(provider, "com.cabaret.service", value); //$NON-NLS-1$
			provider.flush();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Only the container object is updated; its contexts and services are left as they are.
	 */
	public static void extensionUpdateServiceContainer(
			IServiceContainerContainer object) {
		try {
			IInstrument provider = getProvider();
			InstrumentTools.objectUpdate(provider, "com.cabaret.service", object); //$NON-NLS-1$
			provider.flush();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	public static void extensionUpdateServiceContainerService(Object value) {
		try {
			IInstrument provider = getProvider();
			InstrumentTools.objectUpdate(provider, "com.cabaret.service", value); //$NON-NLS-1$
			provider.flush();
		} catch (Exception ex) {
			Log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Each call looks up the instrument under the same key, so all helpers share one instrument;
	 * the first call may create it in the local directory store.
	 */
	protected static IInstrument getProvider() throws ObjectCreationException,
			InstrumentRegistryException {
		return InstrumentTools.lookupOrCreateInstrument(
				InstrumentRegistry.get(), "com.cabaret.service", //$NON-NLS-1$
				DirectoryInstrumentStore.getLocal());
	}

}
