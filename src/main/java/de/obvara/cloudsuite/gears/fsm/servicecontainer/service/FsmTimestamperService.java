/*
 * Timestamps an FSM working document through the Gears timestamper and overwrites the working file
 * with the result. The inherited invoke wraps the working file, gearsCallCreate builds the
 * timestamper request from the configured "request" args, processResult copies the first returned
 * timestamp document over the working file, and disposeResult deletes all returned timestamp files
 * in the base class's finally block.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer.service;

import de.obvara.cloudsuite.gears.core.client.ConversationStub;
import de.obvara.cloudsuite.gears.core.client.GearsServiceException;
import de.obvara.cloudsuite.gears.core.conversation.ConversationStubConversationAdapter;
import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;
import de.obvara.cloudsuite.gears.core.service.timestamper.api.RequestTimestamperCreate;
import de.obvara.cloudsuite.gears.core.service.timestamper.api.ResultTimestamper;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.conversation.IConversation;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.ILocator;
import de.obvara.tools.locator.LocatorTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>FsmTimestamperService class.</p>
 *
 */
public class FsmTimestamperService extends FsmAbstractGearsService {
    /**
     * <p>Constructor for FsmTimestamperService.</p>
     *
     * @param args a {@link IArgs} object.
     */
    public FsmTimestamperService(IArgs args) {
        super(args);
    }

    @Override
    protected void disposeResult(ResultCommon resultCommon) {
        // Other result types are left alone.
        if (!(resultCommon instanceof ResultTimestamper result)) return;

        List<TransportDocument> timestamps = result.getDocumentTimestamps();
        // A result without a timestamp list has nothing to delete.
        if (timestamps == null) return;

        for (TransportDocument td : timestamps) {
            // Runs after processResult returns or fails, so the copy into the working file always
            // comes before deletion.
            disposeTransportDocument(td);
        }
    }

    @Override
    protected IConversation<?> gearsCallCreate(TransportDocument transportDocument,
                                               List<TransportDocument> attachments)
            throws GearsServiceException {

        // Create a list with transport document for easier instantiation of the RequestTimestamperCreate object
        List<TransportDocument> transportDocumentList = new ArrayList<>();
        // Only the working document enters the request; attachments are not sent.
        transportDocumentList.add(transportDocument);

        // Read anew per call, so every document gets the same label, options, variables,
        // configuration and args.
        IArgs requestArgs =
                ArgTools.getArgs(args, ARG_REQUEST, null);

        RequestTimestamperCreate reqCreate = new RequestTimestamperCreate();
        reqCreate.setLabel(ArgTools.getString(requestArgs, ARG_LABEL, null));
        reqCreate.setOptions(ArgTools.getArgs(requestArgs, ARG_OPTIONS, null));
        reqCreate.setVariables(ArgTools.getArgs(requestArgs, ARG_VARIABLES, null));
        reqCreate.setConfiguration(ArgTools.getString(requestArgs, ARG_CONFIGURATION, null));
        reqCreate.setArgs(ArgTools.getArgs(requestArgs, ARG_ARGS, null));
        reqCreate.setDocuments(transportDocumentList);

        ConversationStubConversationAdapter adapter = new ConversationStubConversationAdapter();
        // Uses the stub set by initConfigure; the adapter exposes the stub as the conversation the
        // base class awaits with get().
        ConversationStub conversationStub = gearsStub.createTimestamper(reqCreate);
        adapter.handle(conversationStub);
        return adapter.getConversation();
    }

    @Override
    public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
        // Delegates unchanged; error mapping and cleanup live in the base invoke.
        super.invoke(request, response);
    }

    @Override
    protected void processResult(ResultCommon resultCommon, String workFilePath, IServiceRequest serviceRequest,
            TransportDocument originalDocument) throws IOException {
        // An empty timestamp list makes get(0) throw, which processDocument reports as an
        // unexpected-error ServiceException.
        ResultTimestamper result = (ResultTimestamper) resultCommon;

        // Get the first TransportDocument from the list of timestamp TransportDocuments
        TransportDocument transportDocument = result.getDocumentTimestamps().get(0);

        // Get the timestamped file content from the result
        ILocator content = transportDocument.getLocator();

        // Copy the timestamped file content to the working file
        File processedFile = new File(workFilePath);
        // Unlike the signer, every result replaces the working file: names are not compared, no
        // attachment is created, and any further timestamp documents are only deleted.
        LocatorTools.copy(content, new FileLocator(processedFile));
    }
}
