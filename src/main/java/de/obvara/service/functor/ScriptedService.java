/*
 * Exposes script files as a service and as a functor: the wrapped service is a FunctorService
 * whose init, invoke, error and destroy functors are script code exits named after those steps
 * inside one folder. A missing script leaves its functor null. perform lets callers use the
 * service as a functor, initializing it on first use with a NoopServiceConfig, binding a
 * ServiceContext when none is active, and turning the call args into a request whose response
 * value becomes the result.
 */
package de.obvara.service.functor;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.ServiceContext;
import de.obvara.service.common.ServiceWrapper;
import de.obvara.tools.codeexit.CodeExit;
import de.obvara.tools.component.ConfigurationException;
import de.obvara.tools.factory.IFactory;
import de.obvara.tools.functor.FunctorException;
import de.obvara.tools.functor.FunctorExecutionException;
import de.obvara.tools.functor.IFunctor;
import de.obvara.tools.functor.IFunctorCall;
import de.obvara.tools.infoset.ElementSerializationException;
import de.obvara.tools.infoset.IElement;
import de.obvara.tools.string.StringTools;

import org.slf4j.LoggerFactory;

/**
 * An {@link IService} facade to a script based implementation via
 * {@link IFunctor} calls to scripts
 * 
 */
public class ScriptedService extends ServiceWrapper implements IFunctor<Object> {

	private String scriptDirName;

	/**
	 * Set by init; perform checks it to initialize lazily when the service was never initialized
	 * through the service lifecycle.
	 */
	private boolean initialized = false;

	public ScriptedService() {
	}

	public ScriptedService(IFactory factory) {
		super(factory);
	}

	@Override
	public void configure(IElement element) throws ConfigurationException {
		super.configure(element);
		// Keeps the current directory when the attribute is absent; serialize writes it back under
		// the same name.
		setScriptDirName(element.attributeValue("scriptdir", getScriptDirName()));
	}

	protected CodeExit createCodeExit(String folderName, String lifecycleName) throws ServiceException {
		CodeExit tempFunctor = new CodeExit(getCodeExitOwner());
		tempFunctor.setType("Script"); //$NON-NLS-1$
		// Source is the folder, a slash and the step name, e.g. folder "scripts" and step "invoke"
		// give "scripts/invoke".
		tempFunctor.setSource(folderName + "/" + lifecycleName); //$NON-NLS-1$
		// Returning null for an absent script leaves that step unset on the FunctorService.
		if (!tempFunctor.exists()) {
			tempFunctor = null;
		}
		return tempFunctor;
	}

	@Override
	protected IService createWrappedService() throws ServiceException {
		String folderName;
		FunctorService service = new FunctorService();
		folderName = getScriptFolderName();
		IFunctor functor = createCodeExit(folderName, "init"); //$NON-NLS-1$
		service.setInitFunctor(functor);
		functor = createCodeExit(folderName, "invoke"); //$NON-NLS-1$
		service.setInvokeFunctor(functor);
		functor = createCodeExit(folderName, "error"); //$NON-NLS-1$
		service.setErrorFunctor(functor);
		functor = createCodeExit(folderName, "destroy"); //$NON-NLS-1$
		service.setDestroyFunctor(functor);
		return service;
	}

	protected Object getCodeExitOwner() {
		return this;
	}

	public String getScriptDirName() {
		return scriptDirName;
	}

	/**
	 * If no directory is set, or it is empty, this gives the class name plus "/scripts", e.g.
	 * "de.obvara.service.functor.ScriptedService/scripts".
	 */
	protected String getScriptFolderName() {
		if (StringTools.isEmpty(getScriptDirName())) {
			return this.getClass().getName() + "/scripts"; //$NON-NLS-1$
		}
		return getScriptDirName();
	}

	@Override
	public void init(IServiceConfig config) throws ServiceException {
		super.init(config);
		initialized = true;
	}

	@Override
	public Object perform(IFunctorCall call) throws FunctorException {
		boolean detach = false;
		// Binds this service only when the thread has no current service; detach records that, so
		// the finally undoes only its own attach.
		if (ServiceContext.getService() == null) {
			ServiceContext.attach(this, null);
			detach = true;
		}
		try {
			if (!initialized) {
				IServiceConfig config = new NoopServiceConfig();
				init(config);
			}
			FunctorServiceRequest request = new FunctorServiceRequest(getLabel());
			// The request gets a copy of the call's args rather than the caller's object.
			request.setArgs(call.getArgs().copy());
			request.setAttribute("logger", LoggerFactory.getLogger(this.getClass())); //$NON-NLS-1$
			FunctorServiceResponse response = new FunctorServiceResponse();
			invoke(request, response);
			return response.getValue();
		} catch (ServiceException e) {
			// Service failures reach functor callers as FunctorExecutionException.
			throw new FunctorExecutionException(e);
		} finally {
			if (detach) {
				ServiceContext.detach();
			}
		}
	}

	@Override
	public void serialize(IElement element) throws ElementSerializationException {
		super.serialize(element);
		element.setAttributeValue("scriptdir", getScriptDirName()); //$NON-NLS-1$
	}

	public void setScriptDirName(String scriptDir) {
		this.scriptDirName = scriptDir;
	}
}
