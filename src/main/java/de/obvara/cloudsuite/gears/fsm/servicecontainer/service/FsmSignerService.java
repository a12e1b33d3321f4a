/*
 * Signs an FSM working document through the Gears signer. The inherited invoke wraps the working
 * file, gearsCallCreate builds the signer request from the configured "request" args,
 * processResult writes the first returned signature back, and disposeResult deletes the returned
 * signature files in the base class's finally block. gearsStub is only set by the base init.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer.service;

import de.obvara.cloudsuite.gears.core.client.ConversationStub;
import de.obvara.cloudsuite.gears.core.client.GearsServiceException;
import de.obvara.cloudsuite.gears.core.conversation.ConversationStubConversationAdapter;
import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;
import de.obvara.cloudsuite.gears.core.service.signer.api.RequestSignerCreate;
import de.obvara.cloudsuite.gears.core.service.signer.api.ResultSigner;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.conversation.IConversation;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.LocatorTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * FSM service delegating signing to the CloudSuite Gears microservice.
 *
 */
public class FsmSignerService extends FsmAbstractGearsService {
    public FsmSignerService(IArgs args) {
        super(args);
    }

    @Override
    protected void disposeResult(ResultCommon resultCommon) {
        // Other result types are left alone.
        if (!(resultCommon instanceof ResultSigner result)) return;

        List<TransportDocument> signatures = result.getSignatures();
        if (signatures == null) return;

        for (TransportDocument td : signatures) {
            // Runs after processResult returns or fails, so copying always comes before deletion.
            disposeTransportDocument(td);
        }
    }

    @Override
    protected IConversation<?> gearsCallCreate(TransportDocument transportDocument,
                                               List<TransportDocument> attachments)
            throws GearsServiceException {

        // Create a list with transport document for easier instantiation of the RequestSignerCreate object
        List<TransportDocument> transportDocumentList = new ArrayList<>();
        // Only the working document enters the request; the attachments argument is not used.
        transportDocumentList.add(transportDocument);

        // The same "request" args block is read on every call, so each document gets identical
        // request settings.
        IArgs requestArgs =
                ArgTools.getArgs(args, ARG_REQUEST, null);

        RequestSignerCreate reqCreate = new RequestSignerCreate();
        reqCreate.setLabel(ArgTools.getString(requestArgs, ARG_LABEL, null));
        reqCreate.setOptions(ArgTools.getArgs(requestArgs, ARG_OPTIONS, null));
        reqCreate.setVariables(ArgTools.getArgs(requestArgs, ARG_VARIABLES, null));
        reqCreate.setConfiguration(ArgTools.getString(requestArgs, ARG_CONFIGURATION, null));
        reqCreate.setArgs(ArgTools.getArgs(requestArgs, ARG_ARGS, null));
        reqCreate.setDocuments(transportDocumentList);

        ConversationStubConversationAdapter adapter = new ConversationStubConversationAdapter();
        // The adapter turns the returned stub into the conversation whose get() the base class
        // awaits.
        ConversationStub conversationStub = gearsStub.createSigner(reqCreate);
        adapter.handle(conversationStub);
        return adapter.getConversation();
    }

    @Override
    public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
        // Adds nothing; argument reading, error mapping and cleanup all happen in the base invoke.
        super.invoke(request, response);
    }

    @Override
    protected void processResult(ResultCommon resultCommon, String workFilePath,
            IServiceRequest serviceRequest, TransportDocument originalDocument) throws IOException {
        // An empty name or signature list makes get(0) throw, which processDocument reports as an
        // unexpected-error ServiceException.
        ResultSigner result = (ResultSigner) resultCommon;

        // Get the name from the given 'DocumentNames'
        String masterFileName = result.getDocumentNames().get(0);

        // Get the first TransportDocument from the list of signature TransportDocuments
        TransportDocument transportDocument = result.getSignatures().get(0);

        // If the given name corresponds with a signature, copy the content of the identified TransportDocument
        // into the working file. Otherwise, it is an attachment and should be treated accordingly.
        if (masterFileName.equals(transportDocument.getName())) {
            // Example: names ["a.pdf"] and a signature named "a.pdf" mean the signed document
            // replaces the working file.
            LocatorTools.copy(transportDocument.getLocator(),
                    new FileLocator(workFilePath));
        } else {
            // Example: a signature "a.p7s" differs from "a.pdf", so it is copied beside the
            // working file and registered as an attachment.
            processResultAttachment(workFilePath, transportDocument);
        }
    }
}
