/*
 * Wraps a service so that each request runs with a container session resolved and attached.
 * invokeBefore starts, if bound, from the protocol session already on the request. It then
 * resolves the "_session" argument through getSession under the registry lock and stores the
 * result on the request and in the logging MDC. A "perform" entry ends processing with a
 * ServiceBreakException, disposing the session first for "dispose". Otherwise the session is
 * flagged active until invokeFinally touches it and clears the flag.
 */
package de.obvara.service.container;

import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.service.common.ServiceBreakException;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.reflect.ObjectCreationException;
import de.obvara.tools.session.ISession;
import de.obvara.tools.string.StringTools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ServiceContainerDecoratorSession extends ServiceContainerDecoratedService {

    private static final Logger Log = LoggerFactory
            .getLogger(ServiceContainerDecoratorSession.class);

    /**
     * Argument path read by invokeBefore through ArgTools.getPath; its value may be a resolved
     * session, an ISession, a plain id string or an IArgs structure.
     */
    public static final String ARG_SESSION = "_session";

    /**
     * False by default, so unless set, only the "_session" argument decides the session and any
     * session already on the request is overwritten.
     */
    private boolean bindToProtocolSession = false;

    public ServiceContainerDecoratorSession(
            ServiceContainerService serviceContainerService, IService decorated) {
        super(serviceContainerService, decorated);
    }

    protected Object getLogLabel() {
        return "sc decorator session";
    }

    /**
     * Returns null for a null argument or an IArgs without a usable id. An unknown ISession id
     * also yields null, while an unknown String id throws. Unsupported argument types throw as
     * well.
     */
    protected IServiceContainerSession getSession(Object arg)
            throws ServiceException {
        IServiceContainerContext serviceContainerContext = getServiceContainerService()
                .getServiceContainerContext();
        IServiceContainerSessionRegistry sessionRegistry = serviceContainerContext
                .getServiceContainerSessionRegistry();
                IServiceContainerSession result;
                // Lookup and any creation happen under one lock on the registry, so two concurrent
                // calls here cannot both see no session for an id and both create one.
                synchronized (sessionRegistry) {
                    IServiceContainerSession session = null;
                    if (arg == null) {
                        session = null;
                    } else if (arg instanceof IServiceContainerSession) {
                        // a session already resolved
                        session = (IServiceContainerSession) arg;
                    } else if (arg instanceof ISession) {
                        session = sessionRegistry
                                .lookupSession(((ISession) arg).getId());
                    } else if (arg instanceof String) {
                        // a simple session id
                        session = sessionRegistry.lookupSession((String) arg);
                        if (session == null) {
                            String msg = "no session "
                                    + arg;
                            throw new ServiceException(msg);
                        }
                    } else if (arg instanceof IArgs) {
                        try {
                            IArgs sessionArgs = (IArgs) arg;
                            // a structure with id, perform and lazy entries
                            String perform = ArgTools.getString(sessionArgs,
                                    "perform", null);
                            String id = ArgTools.getString(sessionArgs, "id",
                                    null);
                            session = sessionRegistry.lookupSession(id);
                            boolean lazy = ArgTools.getBool(sessionArgs, "lazy",
                                    false);
                            // Cases: no session with perform "create" creates one, even without an
                            // id. A missing non-empty id throws unless "lazy" is true, in which
                            // case it is created. A missing empty id returns null. An existing
                            // session with "create" throws, and with any other perform it is
                            // returned.
                            if (session == null) {
                                if ("create".equals(perform)) {
                                    session = serviceContainerContext
                                            .createServiceContainerSession(id,
                                                    sessionArgs);
                                } else if (!StringTools.isEmpty(id)) {
                                    if (!lazy) {
                                        String msg = "no session " + id;
                                        throw new ServiceException(msg);
                                    }
                                    session = serviceContainerContext
                                            .createServiceContainerSession(id,
                                                    sessionArgs);
                                }
                            } else {
                                if ("create".equals(perform)) {
                                    String msg = "session already active";
                                    throw new ServiceException(msg);
                                }
                            }
                        } catch (ObjectCreationException e) {
                            throw new ServiceException("session creation failed", e);
                        }
                    } else {
                        throw new ServiceException(
                                "'_session' argument type not supported");
                    }
                    result = session;
                }
                return result;
    }

    /**
     * Test if there is a session already associated with the request (typically
     * a protocol session). Otherwise try to resolve the session id from the
     * request arguments
     * 
     * @param request
     *            the service request
     * @throws ServiceException
     */
    @Override
    protected void invokeBefore(IServiceRequest request, IServiceResponse response)
            throws ServiceBreakException, ServiceException {
        // The request must be a container request; any other implementation fails here with
        // ClassCastException.
        IServiceContainerServiceRequest tempRequest = (IServiceContainerServiceRequest) request;
        IServiceContainerSession session = null;
        // if we are bound to the request (typically: protocol session), fine
        // too
        if (isBindToProtocolSession()) {
            session = tempRequest.getServiceContainerSession();
            // An expired protocol session is detached and disposed before the argument is read, so
            // it is never reattached to this request.
            if ((session != null) && session.isExpired()) {
                Log.trace("{} protocol session {} invalid, dispose",
                        getLogLabel(), session.getId());
                tempRequest.setServiceContainerSession(null);
                session.dispose();
                session = null;
            }
        }
        // "_session" can be a session, session id or a structure with perform
        // pair.
        IArgs args = tempRequest.getServiceRequest().getArgs();
        Object sessionArg = ArgTools.getPath(args, ARG_SESSION);
        // A resolved argument replaces the protocol session. Example: protocol session A with
        // "_session" = "B" attaches B, while an absent "_session" keeps A.
        IServiceContainerSession resolvedSession = getSession(sessionArg);
        if (resolvedSession != null) {
            session = resolvedSession;
        }
        IServiceContainerSession activeSession = session;
        if (session == null) {
            // A session id left on this thread by an earlier request no longer tags the log output.
            MDC.remove("sessionId");
            Log.trace("{} no session", getLogLabel());
        } else {
            String sessionId = session.getId();
            MDC.put("sessionId", sessionId);
            Log.trace("{} attach session {}", getLogLabel(), sessionId);
        }
        // Stored even when null, which clears any session left on the request.
        tempRequest.setServiceContainerSession(activeSession);

        // The IArgs is read again here because getSession returns only the session. For example
        // {perform: "create", id: "x"} creates x, attaches it and then ends processing below.
        if (sessionArg instanceof IArgs) {
            IArgs sessionArgs = (IArgs) sessionArg;
            String perform = ArgTools.getString(sessionArgs, "perform", null);
            // terminate request processing - the request had the defined
            // session attached
            if (perform != null) {
                if ("dispose".equals(perform)) {
                    // Reached, for instance, by a dispose structure without an id, which
                    // getSession resolves to null.
                    if (activeSession == null) {
                        String msg = "no session";
                        throw new ServiceException(msg);
                    }
                    Log.info("{} perform, dispose session {}", getLogLabel(),
                            activeSession.getId());
                    activeSession.dispose();
                    // The break carries the disposed session, which also stays set on the request.
                    throw new ServiceBreakException(activeSession);
                } else {
                    throw new ServiceBreakException(activeSession);
                }
            }
        }
        // set the session active marker. When a session is flagged "active"
        // the
        // registry has to take actions to prevent deletion.
        if (activeSession != null) {
            // Set only when processing continues. invokeFinally clears the flag again for whatever
            // session the request then holds.
            activeSession.setActive(true);
        }
        super.invokeBefore(request, response);
    }

    @Override
    protected void invokeFinally(IServiceRequest request) {
        // The session is read back from the request, so it is the one invokeBefore stored unless
        // later code replaced it.
        super.invokeFinally(request);
        IServiceContainerServiceRequest tempRequest = (IServiceContainerServiceRequest) request;
        IServiceContainerSession session = tempRequest
                .getServiceContainerSession();
        // update the mark for inactivity
        if (session != null) {
            // The activity timestamp is refreshed before the active flag drops.
            session.touch();
            session.setActive(false);
        }
    }

    public boolean isBindToProtocolSession() {
        return bindToProtocolSession;
    }

    public void setBindToProtocolSession(boolean bindToRequest) {
        this.bindToProtocolSession = bindToRequest;
    }

}
