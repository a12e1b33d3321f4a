package de.obvara.cloudsuite.gears.fsm.servicecontainer.service;

import de.obvara.cloudsuite.gears.core.client.GearsServiceException;
import de.obvara.cloudsuite.gears.core.client.GearsStub;
import de.obvara.cloudsuite.gears.core.client.HttpConfiguration;
import de.obvara.cloudsuite.gears.core.client.IRequestProcessor;
import de.obvara.cloudsuite.gears.core.client.Protocol;
import de.obvara.cloudsuite.gears.core.client.auth.NoopRemoteAuthenticator;
import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;
import de.obvara.service.api.IService;
import de.obvara.service.api.IServiceConfig;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.attachment.Attachment;
import de.obvara.tools.attachment.AttachmentTools;
import de.obvara.tools.attribute.AttributeMap;
import de.obvara.tools.conversation.IConversation;
import de.obvara.tools.exception.ExceptionTools;
import de.obvara.tools.factory.InstanceSpec;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.LocatorTools;
import de.obvara.tools.reflect.ObjectCreationException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all FSM services that need to make a centralized compute call to the CloudSuite Gears microservice.
 *
 */
public abstract class FsmAbstractGearsService implements IService {
    protected static final Logger Log = LoggerFactory.getLogger(FsmAbstractGearsService.class);

    protected static final String ARG_REQUEST = "request";
    protected static final String ARG_LABEL = "label";
    protected static final String ARG_OPTIONS = "options";
    protected static final String ARG_VARIABLES = "variables";
    protected static final String ARG_CONFIGURATION = "configuration";
    protected static final String ARG_ARGS = "args";
    /**
     * The keys below are looked up inside the nested gearsConfig args; gearsConfig itself is
     * looked up in the constructor args.
     */
    private static final String ARG_HTTP_CONFIGURATION = "httpConfiguration";
    private static final String ARG_AUTHENTICATOR = "authenticator";
    private static final String ARG_GEARS_CONFIG = "gearsConfig";
    private static final String ARG_BASE_URL = "baseUrl";

    /**
     * Constructor args: hold gearsConfig for init and the request section that subclasses read
     * when building a Gears call.
     */
    protected final IArgs args;
    /**
     * Stays null until initConfigure completes, which is why destroy checks it before closing the
     * client.
     */
    protected GearsStub gearsStub;
    private AttributeMap attributes;
    private IServiceConfig config;

    public FsmAbstractGearsService(IArgs args) {
        super();

        this.args = args;
    }

    /**
     * Creates a {@link TransportDocument} for a file path denoting local working directory path.
     *
     * @param path local file path denoting the transport document's content
     * @return a {@link TransportDocument} for the given file
     */
    protected static TransportDocument createTransportDocumentFromPath(String path) {
        TransportDocument transportDocument = new TransportDocument();
        transportDocument.setContent(new FileLocator(path));
        return transportDocument;
    }

    /**
     * Disposes the provided TransportDocument's content as a temporary file.
     * @param document the TransportDocument
     */
    protected static void disposeTransportDocument(TransportDocument document) {
        // A missing document or content is a no-op, so callers can pass whatever a partial result
        // contains.
        if (document == null || document.getLocator() == null) {
            return;
        }

        try {
            document.getLocator().delete();
        } catch (IOException e) {
            // A failed delete is only logged, so cleanup run from a finally block never replaces
            // the outcome of the processing itself.
            Log.warn("Cleanup failed: could not delete temp file {}", document, e);
        }
    }

    /**
     * Helper method that assesses a gears returned {@link TransportDocument} and - assuming it represents a valid
     * attachment of the currently processed document - registers it as an attachment.
     *
     * @param workFilePath                  the working path of the currently processed document
     * @param incomingTransportDocument the {@link TransportDocument} returned by Gears.
     * @throws IOException in case of an error while reading / writing the attachment to disk.
     */
    protected static void processResultAttachment(String workFilePath,
                                                  TransportDocument incomingTransportDocument)
            throws IOException {
        // Copy the given TransportDocument into the working directory
        File workDir = new File(workFilePath).getParentFile();
        // The name comes from the Gears result; resolving it here rejects names that would land
        // outside the working directory.
        File attachmentFile = resolveInDirectory(workDir, incomingTransportDocument.getName());
        FileLocator attachmentFileLocator = new FileLocator(attachmentFile);
        // The content is copied into the working directory before it is registered, so the
        // attachment does not depend on the returned content, which disposeResult may delete
        // afterwards.
        LocatorTools.copy(incomingTransportDocument.getLocator(), attachmentFileLocator);

        // Create a TD and ILocator from current file
        TransportDocument attachmentTransportDocument =
                createTransportDocumentFromPath(attachmentFileLocator.getPath());

        AttachmentTools.addAttachment(
                attachmentTransportDocument.getLocator().getPath(),
                attachmentTransportDocument.getLocator());
    }

    /**
     * Resolves the given file name against the given directory, ensuring the result stays within that directory.
     *
     * @param dir  the directory, may be null for the current directory
     * @param name the file name to resolve
     * @return the resolved file
     * @throws IOException if the name does not denote a file within the directory
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        // Both sides are canonicalized so that ".." segments and symbolic links are resolved
        // before comparing.
        File file = new File(dir, name);
        File base = (dir == null ? new File("") : dir).getCanonicalFile();
        File canonicalFile = file.getCanonicalFile();
        // Path.startsWith compares whole name elements, e.g. with dir /work, "a.pdf" gives
        // /work/a.pdf and passes, "../etc/x" gives /etc/x and fails, and /work2/x is not under
        // /work. A name resolving to the directory itself, such as "." or "", is rejected as well.
        if (canonicalFile.equals(base) || !canonicalFile.toPath().startsWith(base.toPath())) {
            throw new IOException("Attachment name " + name + " does not denote a file in the working directory");
        }
        // The uncanonicalized file is returned; the canonical form is used only for the check.
        return file;
    }

    /**
     * Ensures the object is a {@link List} containing only {@link Attachment} instances.
     * @param attachmentsObj the object in question
     * @return the list of {@link Attachment} if the object is a valid list
     * @throws ServiceException in case the object is not a list or a list containing something other than an
     * {@link Attachment} object.
     */
    private static List<Attachment> safeCastAttachmentList(Object attachmentsObj) throws ServiceException {
        // Ensure attachments is a List
        if (!(attachmentsObj instanceof List<?> tempList)) {
            throw new ServiceException("Expected a List, but found " + attachmentsObj.getClass().getName());
        }

        // If the list is empty, return an immutable empty list
        if (tempList.isEmpty()) {
            // An empty input yields an immutable List.of() rather than the caller's list.
            return List.of();
        }

        // Ensure all elements are Attachment objects
        for (Object object : tempList) {
            if (!(object instanceof Attachment)) {
                throw new ServiceException(
                        "Expected an Attachment, but found " + object.getClass().getName());
            }
        }

        // Safe cast: all elements are valid
        @SuppressWarnings("unchecked")
        List<Attachment> attachments = (List<Attachment>) attachmentsObj;

        // Every element was checked above, so the unchecked cast holds; the caller receives the
        // same list instance, not a copy.
        return attachments;
    }

    @Override
    public void destroy() {
        Log.info("{} handle destroy", this);
        if (gearsStub != null) {

            // Closes the HTTP client owned by the protocol built in initConfigure.
            gearsStub.getProtocol().getClient().close();

        }

    }

    /**
     * Called from processDocument's finally block whenever a result was obtained, even if
     * processResult then failed, so it must cope with partially used results.
     */
    protected abstract void disposeResult(ResultCommon resultCommon);

    /**
     * Makes the actual call to the CloudSuite Gears microservice to handle the processing of the given document.
     * @param transportDocument the current document to be processed
     * @param attachments the current document's existing attachments
     * @return the conversation yielding the Gears result for the processed document.
     * @throws GearsServiceException in case of an error while communicating to the CloudSuite Gears microservice
     */
    protected abstract IConversation<?> gearsCallCreate(TransportDocument transportDocument,
                                                        List<TransportDocument> attachments)
            throws GearsServiceException;

    @Override
    public Object getAttribute(Object key) {
        // The attribute map is created in init; it does not exist before.
        return attributes.getAttribute(key);
    }

    @Override
    public IServiceConfig getServiceConfig() {
        return config;
    }

    @Override
    public void init(IServiceConfig config) throws ServiceException {
        Log.info("{} handle init", this);
        this.config = config;
        attributes = new AttributeMap();

        // The container id is used only to make the error messages below identifiable.
        String containerId = config.getServiceContext().getServiceContainer().getId();

        IArgs gearsConfigArgs = ArgTools.getArgs(args, ARG_GEARS_CONFIG, null);
        String baseUrl = ArgTools.getString(gearsConfigArgs, ARG_BASE_URL, null);

        // These checks throw IllegalArgumentException outside the try block, so they are not
        // wrapped into a ServiceException.
        if (gearsConfigArgs == null) {
            throw new IllegalArgumentException("configuration " + containerId + ":" + ARG_GEARS_CONFIG +
                                               " must not be null");
        }

        if (baseUrl == null) {
            throw new IllegalArgumentException("configuration " + containerId + ": baseUrl must not be null");
        }

        try {
            initConfigure(gearsConfigArgs);

        } catch (Exception e) {
            // Any failure while building the protocol or authenticator surfaces as a
            // ServiceException.
            throw new ServiceException(e);
        }
    }

    /**
     * Initialize the service with the given configuration in the given args.
     * @param args the arguments containing the  configuration for http requests, base url and authentication
     *             configuration
     * @throws URISyntaxException if the base url is not a valid URI
     * @throws ObjectCreationException if the authentication configuration is invalid leading to a failed instance
     *                                 creation
     * @throws GeneralSecurityException if the connection configuration cannot be set up
     * @throws IOException if the connection configuration cannot be set up
     */
    public void initConfigure(IArgs args) throws URISyntaxException, ObjectCreationException,
            GeneralSecurityException, IOException {

        HttpConfiguration httpConfiguration =
                HttpConfiguration.get(args, ARG_HTTP_CONFIGURATION);
        // Without an httpConfiguration entry the default configuration is used.
        if (httpConfiguration == null) {
            httpConfiguration = HttpConfiguration.createDefault();
        }
        URL baseUrl = ArgTools.getUrlStrict(args, ARG_BASE_URL, null);
        if (baseUrl == null) {
            // Re-checked here because initConfigure is public and can be called without going
            // through init.
            throw ExceptionTools.argumentRequired(ARG_BASE_URL);
        }

        Protocol protocol = new Protocol(baseUrl, httpConfiguration);

        IArgs authenticatorArgs = ArgTools.getArgs(args, ARG_AUTHENTICATOR, null);
        // Without an authenticator section requests go out through the no-op authenticator;
        // otherwise the configured class must implement IRequestProcessor.
        IRequestProcessor requestProcessor = (authenticatorArgs == null) ? NoopRemoteAuthenticator.INSTANCE :
                InstanceSpec.<IRequestProcessor>createFromArgs(IRequestProcessor.class, authenticatorArgs)
                        .createInstance();
        protocol.addRequestProcessor(requestProcessor);
        // The stub is assigned last, so a failure in any step above leaves gearsStub unset.
        gearsStub = new GearsStub(protocol);
    }

    @Override
    public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
        /*
         * WORKFILEPATH, FILENAME and attachments are passed from FSM. They refer to the current working file, the
         * current working file's name and a list of its attachments.
         */
        String workFilePath = (String) request.getArgs().get("WORKFILEPATH");
        // Both values must be Strings; a missing key yields null.
        String filename = (String) request.getArgs().get("FILENAME");
        Log.info("started processing file {}", filename);

        try {
            // The attachments argument must be a List containing only Attachment instances.
            List<Attachment> attachments = safeCastAttachmentList(request.getArgs().get("attachments"));

            processDocument(workFilePath, attachments, request);
        } catch (Exception e) {
            // Every failure leaves invoke as a ServiceException built from the exception chain.
            throw ExceptionTools.createTypedFromChain(e, ServiceException.class);
        }
    }

    /**
     * Processes the document denoted by the given {@code workPath} (absolute file path to working file) as well as the
     * list of {@code attachments}.
     *
     * @param workPath       the absolute path to the working file of the current document.
     * @param attachments    the list of documents attached to the current document
     * @param serviceRequest the {@link IServiceRequest} object conveying the information from the FSM to the service.
     * @throws ServiceException in case anything goes wrong in the processing or while communicating with
     * the remote service.
     */
    protected void processDocument(String workPath,
                                   List<Attachment> attachments,
                                   IServiceRequest serviceRequest)
            throws ServiceException {
        // Create a TD and ILocator from current file
        TransportDocument transportDocument =
                createTransportDocumentFromPath(workPath);

        // Create a list of TDs from current attachments
        List<TransportDocument> attachmentTransportDocumentList = new ArrayList<>();
        for (Attachment attachment : attachments) {
            // The attached object must be a File; anything else throws ClassCastException before
            // Gears is called.
            File attachmentFile = (File) attachment.getAttached();
            TransportDocument attachmentTransportDocument =
                    createTransportDocumentFromPath(attachmentFile.getPath());
            attachmentTransportDocumentList.add(attachmentTransportDocument);
        }

        // Stays null unless the conversation delivered a result, which decides whether
        // disposeResult runs.
        ResultCommon result = null;
        try {
            // Make the actual service call to Gears
            IConversation<?> conversation = gearsCallCreate(transportDocument, attachmentTransportDocumentList);
            // Interrupt and execution failures of the conversation surface here and are handled
            // below.
            result = (ResultCommon) conversation.get();

            processResult(result, workPath, serviceRequest, transportDocument);
        } catch (GearsServiceException e) {
            // The message text is matched only to add a hint that the configured URL may be wrong.
            if (e.getMessage().contains("Not Found")) {
                throw new ServiceException(
                        "Gears service error: " + e.getMessage() + ". Possibly due to incorrect gears request url.", e);
            } else {
                throw new ServiceException("Gears service error: " + e.getMessage(), e);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new ServiceException(e.getMessage(), e);
        } catch (ExecutionException | IOException e) {
            throw new ServiceException(e.getMessage(), e);
        } catch (Exception e) {
            throw new ServiceException("Unexpected error: " + e, e);
        } finally {
            // Runs after processResult has copied what it needs, so the returned temporary content
            // can be deleted.
            if (result != null) {
                disposeResult(result);
            }
        }
    }

    /**
     * Processes the Gears compute service result into the working file and document attachments of the FSM document
     * instance.
     *
     * @param resultCommon        the Gears service result denoting the processed document file and any attachments
     *                            that were added or modified during processing.
     *
     * @param workFilePath        the current document's working file path
     * @param serviceRequest      the current service request (IServiceRequest)
     * @param originalDocument    the transport document created for the working file.
     * @throws IOException         if there is an error in creating or writing to files
     */
    protected abstract void processResult(ResultCommon resultCommon, String workFilePath,
            IServiceRequest serviceRequest, TransportDocument originalDocument) throws IOException;

    @Override
    public Object removeAttribute(Object key) {
        return attributes.removeAttribute(key);
    }

    @Override
    public Object setAttribute(Object key, Object value) {
        return attributes.setAttribute(key, value);
    }
}
