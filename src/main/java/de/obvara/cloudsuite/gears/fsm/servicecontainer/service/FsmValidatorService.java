/*
 * Sends a document, plus any signature attachments, to a remote validation pipeline and turns the
 * pipeline's answer into files and request attributes. gearsCallCreate builds the pipeline request
 * from the "request" section of the service args, including a report transform and a conformity
 * rule. processResult copies the returned document over the work file and hands both reports to
 * processResultAttachment. It then sets the "result", "conformanceLevel" and "conformance"
 * attributes. The conformance attributes read the same "request" args again, so both steps see the
 * same configuration. disposeResult releases the three transport documents of a pipeline result.
 */
package de.obvara.cloudsuite.gears.fsm.servicecontainer.service;

import de.obvara.cloudsuite.gears.core.client.ConversationStub;
import de.obvara.cloudsuite.gears.core.client.GearsServiceException;
import de.obvara.cloudsuite.gears.core.conversation.ConversationStubConversationAdapter;
import de.obvara.cloudsuite.gears.core.service.common.api.ResultCommon;
import de.obvara.cloudsuite.gears.core.service.common.api.TransportDocument;
import de.obvara.cloudsuite.gears.validator.service.conformitychecker.api.DtoConformityCheckerRule;
import de.obvara.cloudsuite.gears.validator.service.reportcreator.api.DtoReportCreatorTransform;
import de.obvara.cloudsuite.gears.validator.service.validationpipeline.api.RequestValidationPipelineCreate;
import de.obvara.cloudsuite.gears.validator.service.validationpipeline.api.ResultValidationPipeline;
import de.obvara.security.signature.etsi.api.ConformanceLevel;
import de.obvara.security.signature.etsi.api.ConformanceLevelTools;
import de.obvara.service.api.IServiceRequest;
import de.obvara.service.api.IServiceResponse;
import de.obvara.service.api.ServiceException;
import de.obvara.tools.conversation.IConversation;
import de.obvara.tools.functor.ArgTools;
import de.obvara.tools.functor.Args;
import de.obvara.tools.functor.IArgs;
import de.obvara.tools.locator.FileLocator;
import de.obvara.tools.locator.LocatorTools;
import de.obvara.tools.string.StringTools;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FsmValidatorService extends FsmAbstractGearsService {

	private static final String ARG_RULE = "rule";

	private static final String ARG_TRANSFORM = "transform";

	private static final String ARG_ARGS = "args";

	private static final String ARG_IMPLEMENTATION = "implementation";

	private static final String CONFORMANCE_LEVEL = "conformanceLevel";

	private static final String MIN_CONFORMANCE_LEVEL = "conformance";

	private static final String RESULT = "result";

	private static final Logger Log = LoggerFactory.getLogger(FsmValidatorService.class);

	public FsmValidatorService(IArgs args) {
		super(args);
	}

	/**
	 * Reads the "rule" sub-args and resolves their implementation. It then copies each binding
	 * under "args" onto the DTO by name; a missing "args" yields an empty Args, so the loop runs
	 * zero times.
	 */
	private static DtoConformityCheckerRule buildConformityCheckerRule(IArgs requestArgs) {
		IArgs ruleArgs = ArgTools.getArgs(requestArgs, ARG_RULE, null);
		DtoConformityCheckerRule ruleDto = new DtoConformityCheckerRule();
		Object ruleImplementationObj = resolveImplementationFromArgs(ruleArgs);
		ruleDto.setImplementation(ruleImplementationObj);
		for (IArgs.IBinding arg : ArgTools.getArgs(ruleArgs, ARG_ARGS, Args.create())) {
			ruleDto.setArg(arg.getName(), arg.getValue());
		}

		return ruleDto;
	}

	/**
	 * Mirrors buildConformityCheckerRule, but reads the "transform" sub-args and fills a
	 * report-transform DTO.
	 */
	private static DtoReportCreatorTransform buildDtoReportTransform(IArgs requestArgs) {
		IArgs transformArgs = ArgTools.getArgs(requestArgs, ARG_TRANSFORM, null);
		DtoReportCreatorTransform transformDto = new DtoReportCreatorTransform();
		Object transformsImplementationObj = resolveImplementationFromArgs(transformArgs);
		transformDto.setImplementation(transformsImplementationObj);
		for (IArgs.IBinding arg : ArgTools.getArgs(transformArgs, ARG_ARGS, Args.create())) {
			transformDto.setArg(arg.getName(), arg.getValue());
		}
		return transformDto;
	}

	private static void populateConformanceLevelAttributes(IServiceRequest serviceRequest,
			ResultValidationPipeline result, ConformanceLevel targetLevel, String originalDocumentName) {
		// The level the pipeline reached. It is stored as an attribute only when non-empty, but it
		// is still parsed below for the comparison.
		String conformanceLevel = result.getConformanceLevel();

		if (!StringTools.isEmpty(conformanceLevel)) {
			serviceRequest.setAttribute(CONFORMANCE_LEVEL, conformanceLevel);
		}

		ConformanceLevel currentLevel = ConformanceLevel.create(conformanceLevel);

		// The target counts as reached when no augmentation is needed to go from the current level
		// to the target level.
		boolean minimumLevelReached = !ConformanceLevelTools.isAugmentationNecessary(targetLevel, currentLevel);
		if (minimumLevelReached) {
			serviceRequest.setAttribute(MIN_CONFORMANCE_LEVEL, "conformant");
			Log.info("{}: conformant (target {} reached)", originalDocumentName, targetLevel);
		} else {
			serviceRequest.setAttribute(MIN_CONFORMANCE_LEVEL, "notConformant");
			Log.info("{}: not conformant (target {} not reached)", originalDocumentName, targetLevel);
		}
	}

	/**
	 * Maps the pipeline outcome to one "result" value. A Boolean "signaturesMissing" property
	 * overrides the status: with signaturesMissing=true and mainStatus "TOTAL-PASSED", the result
	 * is "noSignatures". Values that are not Boolean, such as the string "true", are ignored. Any
	 * status other than the two known ones gives "unknown".
	 */
	private static void populateResultAttributes(IServiceRequest serviceRequest, ResultValidationPipeline result) {
		boolean signaturesMissing = false;
		Map<String, Object> properties = result.getProperties();
		Object signaturesMissingObj = properties == null ? null : properties.get("signaturesMissing");
		if (signaturesMissingObj instanceof Boolean) {
			signaturesMissing = (boolean) signaturesMissingObj;
		}

		String mainStatus = result.getMainStatus();
		if (signaturesMissing) {
			serviceRequest.setAttribute(RESULT, "noSignatures");
		} else if ("TOTAL-PASSED".equals(mainStatus)) {
			serviceRequest.setAttribute(RESULT, "valid");
		} else if ("TOTAL-FAILED".equals(mainStatus)) {
			serviceRequest.setAttribute(RESULT, "invalid");
		} else {
			serviceRequest.setAttribute(RESULT, "unknown");
		}
	}

	/**
	 * When "implementation" is nested args, it is converted into plain Java structures. Any other
	 * value, including null, is returned as it is.
	 */
	private static Object resolveImplementationFromArgs(IArgs args) {
		Object implementationObject = ArgTools.getPath(args, ARG_IMPLEMENTATION);
		if (implementationObject instanceof IArgs) {
			IArgs implementationArgs = (IArgs) implementationObject;
			return ArgTools.toJavaDeep(implementationArgs);
		}
		return implementationObject;
	}

	@Override
	protected void disposeResult(ResultCommon resultCommon) {
		// Results of other types are left alone.
		if (resultCommon instanceof ResultValidationPipeline) {
			ResultValidationPipeline result = (ResultValidationPipeline) resultCommon;

			disposeTransportDocument(result.getDocument());
			disposeTransportDocument(result.getReport());
			disposeTransportDocument(result.getConformityReport());
		}
	}

	@Override
	protected IConversation<?> gearsCallCreate(TransportDocument transportDocument, List<TransportDocument> attachments)
			throws GearsServiceException {
		// args is the service configuration; everything for the pipeline comes from its "request"
		// section.
		IArgs requestArgs = ArgTools.getArgs(args, "request", null);

		RequestValidationPipelineCreate reqCreate = new RequestValidationPipelineCreate();
		reqCreate.setLabel(ArgTools.getString(requestArgs, "label", null));
		reqCreate.setOptions(ArgTools.getArgs(requestArgs, "options", null));
		reqCreate.setVariables(ArgTools.getArgs(requestArgs, "variables", null));
		reqCreate.setConfiguration(ArgTools.getString(requestArgs, "configuration", null));
		reqCreate.setArgs(ArgTools.getArgs(requestArgs, "args", null));

		reqCreate.setDocument(transportDocument);
		// This uses the augmentor API's ConformanceLevel type, which is distinct from the ETSI
		// ConformanceLevel used later for the attributes, though both read the "conformanceLevel"
		// key.
		reqCreate.setConformanceLevel(de.obvara.cloudsuite.gears.validator.service.augmentor.api.ConformanceLevel
				.create(ArgTools.getObject(requestArgs, "conformanceLevel", null)));

		DtoReportCreatorTransform transformDto = FsmValidatorService.buildDtoReportTransform(requestArgs);
		reqCreate.setTransform(transformDto);

		DtoConformityCheckerRule ruleDto = FsmValidatorService.buildConformityCheckerRule(requestArgs);
		reqCreate.setRule(ruleDto);

		// Signatures are set only for a non-empty list; otherwise the field stays unset.
		if (attachments != null && !attachments.isEmpty()) {
			reqCreate.setSignatures(attachments);
		}

		// The adapter turns the stub returned by createValidationPipeline into the IConversation
		// the base class expects.
		ConversationStubConversationAdapter adapter = new ConversationStubConversationAdapter();
		ConversationStub conversationStub = gearsStub.createValidationPipeline(reqCreate);
		adapter.handle(conversationStub);

		return adapter.getConversation();
	}

	@Override
	public void invoke(IServiceRequest request, IServiceResponse response) throws ServiceException {
		super.invoke(request, response);
	}

	private void populateServiceRequestAttributes(IServiceRequest serviceRequest, ResultValidationPipeline result,
			String originalDocumentName) {
		FsmValidatorService.populateResultAttributes(serviceRequest, result);

		IArgs requestArgs = ArgTools.getArgs(args, "request", null);
		// The request attributes are set in order: "result" always, and the conformance attributes
		// only when a target level is configured and create returns non-null.
		ConformanceLevel targetLevel = ConformanceLevel.create(ArgTools.getObject(requestArgs, CONFORMANCE_LEVEL, null));
		if (targetLevel != null) {
			FsmValidatorService.populateConformanceLevelAttributes(serviceRequest, result, targetLevel,
					originalDocumentName);
		}
	}

	@Override
	protected void processResult(ResultCommon resultCommon, String workFilePath, IServiceRequest serviceRequest,
			TransportDocument originalDocument) throws IOException {
		// The cast assumes the result came from the pipeline created in gearsCallCreate; any other
		// ResultCommon type throws ClassCastException.
		ResultValidationPipeline result = (ResultValidationPipeline) resultCommon;

		File masterFile = new File(workFilePath);
		TransportDocument document = result.getDocument();
		if (document != null) {
			// The validated document replaces the work file's content. When the pipeline returns
			// none, the work file is left as it was.
			LocatorTools.copy(document.getLocator(), new FileLocator(masterFile));
		}

		Log.info("{}: mainStatus={}, conformanceLevel={}", originalDocument.getName(), result.getMainStatus(),
				result.getConformanceLevel());

		// attachments
		TransportDocument report = result.getReport();
		TransportDocument conformityReport = result.getConformityReport();

		// Both reports are passed with the same work file path, the report first and the
		// conformity report second.
		processResultAttachment(workFilePath, report);
		processResultAttachment(workFilePath, conformityReport);

		// Attributes are set last, after the work file and attachments have been handled.
		populateServiceRequestAttributes(serviceRequest, result, originalDocument.getName());
	}
}
