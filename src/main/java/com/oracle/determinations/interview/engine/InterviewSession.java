/*
 * Wraps one rule-engine Session for an interview in a single locale, applying user input under
 * transactions and re-running rules after changes. Input arrives as a built InterviewScreen, as an
 * InterviewUserData model, or as data for a dynamic screen that is re-analysed after each change
 * until it settles. All three paths write values, relationships, instances, uploads and signatures
 * through shared private helpers that record problems in a TransactionResult instead of throwing.
 * They then re-run the rules as needed and fold the listener's errors, warnings and events into
 * that result. submit wraps a path in a transaction and commits only on success; commit and
 * rollback fire plugin events.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EventRule;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.FilenameSanitiser;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.exceptions.InvalidFileExtensionException;
import com.oracle.determinations.engine.exceptions.MaxUploadExceededException;
import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.engine.exceptions.TemporalOrderingException;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttachmentEmptyError;
import com.oracle.determinations.interview.engine.data.error.AttachmentExceedsLimitError;
import com.oracle.determinations.interview.engine.data.error.AttachmentFileLimitExceeded;
import com.oracle.determinations.interview.engine.data.error.AttachmentNotAllowedError;
import com.oracle.determinations.interview.engine.data.error.AttachmentsExceedLimitError;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.AttributeValueResetError;
import com.oracle.determinations.interview.engine.data.error.AttributeValueTypeError;
import com.oracle.determinations.interview.engine.data.error.ContainmentHierarchyError;
import com.oracle.determinations.interview.engine.data.error.DuplicateEntityInstanceError;
import com.oracle.determinations.interview.engine.data.error.EntityInstanceCreationError;
import com.oracle.determinations.interview.engine.data.error.EntityInstanceDeleteError;
import com.oracle.determinations.interview.engine.data.error.InvalidLocationDataError;
import com.oracle.determinations.interview.engine.data.error.InvalidRelationshipInstanceError;
import com.oracle.determinations.interview.engine.data.error.InvalidValueChangeWarning;
import com.oracle.determinations.interview.engine.data.error.MissingAttachmentError;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.engine.data.error.ScreenDataError;
import com.oracle.determinations.interview.engine.data.error.SignatureBlankError;
import com.oracle.determinations.interview.engine.data.error.ThinkError;
import com.oracle.determinations.interview.engine.data.error.UnknownAttributeError;
import com.oracle.determinations.interview.engine.data.error.UnknownEntityError;
import com.oracle.determinations.interview.engine.data.error.UnknownEntityInstanceError;
import com.oracle.determinations.interview.engine.data.error.UnknownRelationshipError;
import com.oracle.determinations.interview.engine.data.error.UnknownUploadGroupError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.event.GenericRuleEvent;
import com.oracle.determinations.interview.engine.data.event.RuleEvent;
import com.oracle.determinations.interview.engine.data.local.InterviewInferencingEventListener;
import com.oracle.determinations.interview.engine.data.model.InstanceIdentifierType;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.exceptions.ControlStateLoopException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.InterviewDataException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.InvalidLocaleException;
import com.oracle.determinations.interview.engine.events.BeforeSessionDestroyedEvent;
import com.oracle.determinations.interview.engine.events.OnCommitEvent;
import com.oracle.determinations.interview.engine.events.OnRollbackEvent;
import com.oracle.determinations.interview.engine.events.OnSessionCreatedEvent;
import com.oracle.determinations.interview.engine.events.handlers.BeforeSessionDestroyedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.InterviewSessionEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnCommitEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRollbackEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnSessionCreatedEventHandler;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionCreatedEvent;
import com.oracle.determinations.interview.engine.plugins.data.DataAdaptorPlugin;
import com.oracle.determinations.interview.engine.plugins.listprovider.ListProviderPlugin;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.interview.engine.instrumentation.InterviewSessionDestroyedEvent;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.instrumentation.InterviewSessionInstrumentationPlugin;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.InterviewRelevanceData;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.RelevanceData;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReadOnlyAttributeControl;
import com.oracle.determinations.interview.engine.screens.ReadOnlyRelationshipControl;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.FormAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.SignatureAttachmentTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements both dispatch containers so that EventUtils and InstrumentationUtils can reach this
 * session's own instrumentation dispatcher and event dispatcher; each InterviewSession owns
 * exactly one engine Session, one inferencing listener and its own set of registered plugins.
 */
public final class InterviewSession implements InstrumentationDispatchContainer, EventDispatchContainer
{
    /**
     * Maps each session event class to the handler interface that receives it; session plugins
     * that implement a handler interface are registered on the session's dispatcher.
     */
    private static final HashMap<Class<?>, Class<?>> eventsAgainstHandlers = new HashMap<Class<?>, Class<?>>();
    /**
     * Filled once when the class loads; every session's EventDispatcher is built from this same
     * map, so the static initialiser guarantees it is complete before any session is constructed.
     */
    static
    {
        eventsAgainstHandlers.put(OnSessionCreatedEvent.class, OnSessionCreatedEventHandler.class);
        eventsAgainstHandlers.put(OnCommitEvent.class, OnCommitEventHandler.class);
        eventsAgainstHandlers.put(OnRollbackEvent.class, OnRollbackEventHandler.class);
        eventsAgainstHandlers.put(BeforeSessionDestroyedEvent.class, BeforeSessionDestroyedEventHandler.class);
    }

    /**
     * Named logger for data and rule problems tied to the policy model (validation codes, think
     * failures, instance and relationship errors); the class logger below takes plugin
     * registration and initial data-load messages.
     */
    private static final Logger hubLog = LogManager.getLogger("OPAHubLogger");
    private static final Logger logger = LogManager.getLogger(InterviewSession.class);

    /**
     * Upper bound on the set-then-think passes in setDynamicScreenData; once the pass counter goes
     * past it that method throws ControlStateLoopException instead of looping forever on controls
     * whose values keep changing each other.
     */
    private static final int MAX_LOOPS = 20000;
    private final String locale;
    private final InterviewRulebase iRulebase;
    /**
     * Attached to the engine session in the constructor; it accumulates errors, warnings, rule
     * events, inferencing events and value-reset events raised during think. Each think path
     * clears it first, so its lists describe the latest think, and the getEngine* methods at the
     * end read the same lists.
     */
    private final InterviewInferencingEventListener inferencingListener = new InterviewInferencingEventListener();
    private final transient InstrumentationDispatcher instrumentationPlugin = new InstrumentationDispatcher();

    private ScreenService screenService;
    private Session session;
    /**
     * Cache for generateRelevanceData, tagged inside with the session state count it was built at;
     * rollbackTransaction sets it back to null so the next request rebuilds it.
     */
    private InterviewRelevanceData relevanceData = null;
    /**
     * Supplies the single-file and total attachment limits in megabytes that the upload and
     * signature checks convert to bytes by multiplying by 1024 twice.
     */
    private final RuntimeConfigurationProperties configProperties;
    private final transient EventDispatcher dispatcher = new EventDispatcher(eventsAgainstHandlers);
    /**
     * Set while registering plugins; if several ListProviderPlugins are registered, the one seen
     * last in the instantiated list replaces the earlier ones.
     */
    private ListProviderPlugin listProvider = null;
    private transient DataAdaptorPlugin dataAdaptor = null;

    /**
     * Fails with InvalidLocaleException before anything is built if the rulebase does not support
     * the locale. Otherwise it creates the engine session, registers plugins by role, loads any
     * initial data in its own transaction, runs the rules once and reports creation to
     * instrumentation.
     */
    public InterviewSession(InterviewRulebase iRulebase, String locale,
            PluginRegistry plugins, RuntimeConfigurationProperties config,
            InterviewUserData data, ExternalEntityHandler queryHandler)
    {
        if (!iRulebase.supportsLocale(locale))
            throw new InvalidLocaleException(locale);
        configProperties = config;
        this.iRulebase = iRulebase;
        this.locale = locale;
        // The engine session receives the rulebase, locale and external entity handler; the global
        // instance is named and the listener attached before any think, so the think run by an
        // initial data load is already captured.
        session = new Session(iRulebase.getRulebase(), locale, queryHandler);
        session.getGlobalEntityInstance().setName("global");
        session.addInferencingListener(inferencingListener);
        this.screenService = new ScreenService(this);

        // Plugins are instantiated with register args that hold this session, so a plugin can
        // reach the session during construction, before any initial data is loaded or rules have
        // run.
        List<InterviewSessionPlugin> sessionPlugins = plugins.instantiatePlugins(InterviewSessionPlugin.class, new InterviewSessionRegisterArgs(this)
                , true);

        //loop through and register the instrumentation plugins
        for (InterviewSessionPlugin pluginObject : sessionPlugins) {
            // Counts how many recognised roles this plugin fills; one object may be an
            // instrumentation plugin, an event handler and a list provider at once, and only a
            // count of zero earns the warning.
            int pluginTypes = 0;
            Class pluginClass = pluginObject.getClass();
            //register instrumentation plugins
            if (InterviewSessionInstrumentationPlugin.class.isAssignableFrom(pluginClass)) {
                this.instrumentationPlugin.registerInstrumentationPlugin((InterviewSessionInstrumentationPlugin) pluginObject);
                logger.info("Instrumentation plugin ( " + instrumentationPlugin.getClass().toString() + " ) found - attaching to session.");
                pluginTypes += 1;
            }
            //register event handlers and the list provider
            if (InterviewSessionEventHandler.class.isAssignableFrom(pluginClass)) {
                this.dispatcher.registerHandler((InterviewSessionEventHandler) pluginObject);
                logger.info("Event handler plugin ( " + pluginClass.toString() + " ) found - attaching to session.");
                pluginTypes += 1;
            }
            if (ListProviderPlugin.class.isAssignableFrom(pluginClass)) {
                this.listProvider = (ListProviderPlugin) pluginObject;
                pluginTypes += 1;
            }
            //warn about plugins of a type the session does not recognise
            if (pluginTypes == 0) {
                logger.log(Level.WARN, "An unrecognised plugin of " + pluginClass.toString() + " was registered against interview engine session - ignoring.");
            }
        }

        // Initial data goes through submit, so it runs in its own transaction and is committed
        // only on success; every error and warning is logged first, then a failed result aborts
        // construction with the whole result attached to the exception.
        if (data != null)
        {
            TransactionResult result = submit(data);
            for (com.oracle.determinations.interview.engine.data.error.Error e : result.getErrors())
                logger.error("Load data error on create session for policy model \""
                        + iRulebase.getIdentifier() + "\": " + e.getMessage());
            for (Warning w : result.getWarnings())
                logger.warn("Load data warning on create session for policy model \""
                        + iRulebase.getIdentifier() + "\": " + w.getMessage());

            if (!result.isSuccess())
                throw new InterviewSessionException("Can not create session due to data loading errors.", result);
        }
        // Runs the rules even when no data was given, so a fresh session starts with inferred
        // values in place; with data, the submit above has already thought once inside its
        // transaction.
        session.think();
        //instrumentation hooks
        InstrumentationUtils.log(this, this, new InterviewSessionCreatedEvent(this));
    }

    /**
     * Returns the cached relevance data while the engine's state count still equals the count
     * recorded in it; otherwise it builds a new RelevanceData from the rulebase's goal attributes.
     * Example: data built at state count 7 is returned as the same object until the count moves to
     * any other value, or until a rollback clears the cache, after which the next call rebuilds
     * it.
     */
    public InterviewRelevanceData generateRelevanceData() {
        //if the relevance data has been assigned and the overall session state hasn't changed - reuse
        if (relevanceData == null || relevanceData.getSessionStateCount() != session.getStateCount()) {
            relevanceData = new RelevanceData(this, iRulebase.getGoalAttributes());
        }
        return relevanceData;
    }

    /**
     * Switches setData(InterviewScreen) to its JSON-mapping behaviour: hidden entity collects and
     * read-only relationships are compared with session state instead of being ignored, and input
     * contexts with no instance are not skipped.
     */
    public boolean useJSONInterview()
    {
        return iRulebase.useJSONInterview();
    }

    public Session getRuleSession()
    {
        return session;
    }

    public InterviewGoal getDefaultGoal()
    {
        // The goal is built from the rulebase's default screen order for this session's locale, so
        // sessions in different locales can start from different orders.
        return InterviewGoal.getGoal(this, iRulebase.getDefaultScreenOrder(locale));
    }

    public String getLocale()
    {
        return locale;
    }

    public Formatter getFormatter()
    {
        return session.getFormatter();
    }

    public TimeZone getTimeZone()
    {
        // The time zone comes from the rulebase, not from the locale, so every session on the same
        // rulebase reports the same zone.
        return iRulebase.getRulebase().getTimeZone();
    }

    /**
     * Rebuilds the goal from its stored state against this session instead of using the passed
     * object directly, then asks it for the next state, telling it whether the interview allows
     * random access.
     */
    public InterviewGoal next(InterviewGoal goal)
    {
        InterviewGoal g = InterviewGoal.getGoalFromState(this, goal.getGoalState());
        return g.getNextState(isRandomAccessInterview());
    }

    public InterviewRulebase getRulebase()
    {
        return iRulebase;
    }

    public ScreenService getScreenService()
    {
        return this.screenService;
    }

    public byte[] createCheckpoint(InterviewGoal goal, JSONObject appData)
    {
        // The whole snapshot, including the current goal and the caller's application data, is
        // built by SessionPersister from this session.
        return SessionPersister.snapshotSession(goal, this, appData);
    }

    /**
     * Looks the document up in the registry for this session's locale; an unknown id throws
     * DocumentGenerationException rather than returning null, while the entity instance, possibly
     * null, is passed to DocGenUtils as given.
     */
    public BufferedResource generateDocument(String documentId, String documentType, EntityInstance entityInstance)
    {
        DocumentTemplate template = iRulebase.getDocumentRegistry(getLocale()).getDocumentById(documentId);
        if (template == null)
            throw new DocumentGenerationException(documentId, "document does not exist");
        return DocGenUtils.generateDocument(this, template, documentType, entityInstance);
    }

    /**
     * Generates a document for the global entity instance.
     */
    public BufferedResource generateDocument(String documentId, String documentType)
    {
        return generateDocument(documentId, documentType, null);
    }

    public List<InterviewAttachment> generateScreenSubmitFiles(InterviewScreen screen)
    {
        return generateScreenSubmitFiles(screen, false);
    }

    /**
     * Builds attachments for one screen: one per generated form document and one per stored
     * signature named by the screen's templates. With all false only items whose include-attribute
     * is absent or true are returned; with all true excluded items are returned as well, marked
     * setAttach(false) and left out of file-name de-duplication. Attached names are made unique
     * per owning instance through makeFileName.
     */
    public List<InterviewAttachment> generateScreenSubmitFiles(InterviewScreen screen, boolean all)
    {
        List<InterviewAttachment> attachments = new ArrayList<InterviewAttachment>();
        // Keyed by owning instance id string, or "global", holding the lower-cased file names
        // already handed out in this call; shared by form and signature attachments so neither
        // kind can reuse the other's name.
        HashMap<String, List<String>> fileNamesByAttachmentID = new HashMap<String, List<String>>();
        // Track any generated documents for re-use if used in multiple controls (e.g. multiple EIs are serialized)
        HashMap<String, byte[]> formDataByKey = new HashMap<String, byte[]>();

        //generation of form attachments
        for (FormAttachmentTemplate formTemplate : screen.getFormsToAttach())
        {
            DocumentTemplate document = iRulebase.getDocumentRegistry(getLocale()).getDocumentById(formTemplate.getDocumentId());
            Entity targetEntity = formTemplate.getTargetEntity();

            // Target-entity templates produce one pass per instance of that entity; legacy
            // templates produce a single pass over the global instance.
            List<EntityInstance> attachmentInstances;
            boolean legacy;
            if (targetEntity != null )
            {
                //new form of document attachment -
                //the entity instances used to determine what instances to filter in or out as well as the naming,
                //come from the target entity declared in the screen template
                attachmentInstances = session.getEntityInstances(targetEntity);
                legacy = false;
            }
            else
            {   // Legacy (no target entity) - only generate global attachments.
                EntityInstance globalEI = session.getGlobalEntityInstance();
                attachmentInstances = new ArrayList<EntityInstance>();
                attachmentInstances.add(globalEI);
                legacy = true;
            }
            // An attachmentEI is either used to determine file name (legacy) or include/filter and file name (new)
            for (EntityInstance attachmentEI : attachmentInstances)
            {
                // Determine document type entity instances; we may need to generate many documents.
                List<EntityInstance> docInstances = DocGenUtils.getDocumentTemplateInstances(attachmentEI, document);
                // The identifier of the instance that owns the attachment; the document instance's
                // identifier is kept separately and attached as the document instance identifier.
                InterviewInstanceIdentifier attachmentID = new InterviewInstanceIdentifier(attachmentEI);

                // We go through the generated document entity instances to work out file name and inclusion
                // In legacy mode we only generate global attachments; however we still may need to generate many documents
                for (EntityInstance docEI : docInstances)
                {
                    InterviewInstanceIdentifier docEntityInstanceID = new InterviewInstanceIdentifier(docEI);
                    // An absent include-attribute means always attach; otherwise the attribute is
                    // evaluated on the attachment instance, not on the document instance, and only
                    // Boolean.TRUE counts, so false, null or uncertain leave the form out.
                    boolean attach =
                            (formTemplate.getAttribute() == null)
                            || Boolean.TRUE.equals(RuleSessionUtils.evaluateAttribute(attachmentEI, formTemplate.getAttribute()));

                    if ( !all && !attach )
                    {
                        continue;
                    }

                    String fileName;
                    if (!legacy)
                    {
                        // A template file name is substituted against the attachment instance when
                        // the document's entity is the target entity or one of its ancestors, and
                        // against the document instance otherwise. Example: target entity child
                        // inside document entity person uses the child instance; target person
                        // with document entity child uses each child document instance.
                        if ((formTemplate.getFilename() != null)
                                && (formTemplate.getFilename().length() > 0))
                        {
                            boolean contained = isContainedByEntity(targetEntity, document.getEntity());
                            fileName = SubstitutionUtils.getSubstitutedText(
                                    formTemplate.getFilename(),
                                    contained ? attachmentEI : docEI,
                                    FilenameSanitiser.getInstance() );
                        }
                        else
                        {
                            fileName = DocGenUtils.getOutputFileName(document, formTemplate.getDocumentType());
                        }
                        // Only forms that will really be attached reserve a name, so an excluded
                        // form returned by all=true can share a name with an attached one.
                        if (attach)
                        {
                            fileName = makeFileName(fileNamesByAttachmentID, fileName, attachmentID);
                        }
                    }
                    else
                    {
                        // Legacy forms carry no owning instance, so every legacy name falls into
                        // the shared "global" bucket and the attachment is created without an
                        // instance id.
                        attachmentID = null;
                        fileName = DocGenUtils.getOutputFileName(document, formTemplate.getDocumentType());
                        if (attach)
                        {
                            fileName = makeFileName(fileNamesByAttachmentID, fileName, null);
                        }
                    }

                    // Key format is documentType:documentId:instanceName, so the same document for
                    // the same document instance is rendered once per call even when several
                    // attachment instances lead to it, and the bytes are reused for each
                    // attachment.
                    String key = String.format("%s:%s:%s", formTemplate.getDocumentType(), formTemplate.getDocumentId(),
                            DocGenUtils.toEntityInstanceName(docEntityInstanceID));
                    byte[] data;
                    if (formDataByKey.containsKey(key))
                    {
                        data = formDataByKey.get(key);
                    }
                    else
                    {
                        BufferedResource resource = generateDocument(formTemplate.getDocumentId(), formTemplate.getDocumentType(), docEI);
                        // A null resource yields no attachment and is not cached, so a later
                        // matching key tries generation again.
                        if (resource != null)
                        {
                            data = StreamUtils.readAll(resource.getContent());
                            formDataByKey.put(key, data);
                        }
                        else
                        {
                            data = null;
                        }
                    }

                    if (data != null)
                    {
                        InterviewAttachment attachment = new InterviewAttachment(fileName, data, attachmentID);
                        // The display name is the final file name without its last extension, so
                        // the de-duplicated suffix survives: 'Claim(2).pdf' gives 'Claim(2)'.
                        attachment.setName(fileName.substring(0, fileName.lastIndexOf('.')));
                        attachment.setDescription("Form auto generated by OPA.");
                        attachment.setAttach(attach);
                        attachment.setTemplate(formTemplate);
                        attachment.setDocumentInstanceIdentifer(docEntityInstanceID);
                        attachments.add(attachment);
                    }
                }
            }
        }

        //generation of signature attachments - document not generated - signature stored as bytes in interview entity instances
        for (SignatureAttachmentTemplate signatureTemplate : screen.getSignaturesToAttach())
        {
            Entity entity = signatureTemplate.getEntity();
            //get entity instance for context
            for (EntityInstance instance : entity.getEntityInstances(session))
            {
                UploadFile signature = instance.getSignature();
                if (signature != null)
                {
                    boolean attach =
                            (signatureTemplate.getAttribute() == null)
                                    || Boolean.TRUE.equals(RuleSessionUtils.evaluateAttribute(instance, signatureTemplate.getAttribute()));

                    if ( !all && !attach )
                    {
                        continue;
                    }

                    InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(instance);
                    String fileName;
                    if ((signatureTemplate.getFilename() != null) && (signatureTemplate.getFilename().length() > 0))
                    {
                        fileName = SubstitutionUtils.getSubstitutedText(
                                signatureTemplate.getFilename(),
                                instance,
                                FilenameSanitiser.getInstance() );
                    }
                    else
                    {
                        // Without a template file name the name stored with the signature is used,
                        // still passed through de-duplication when attached.
                        fileName = signature.getFileName();
                    }
                    if (attach)
                    {
                        fileName = makeFileName(fileNamesByAttachmentID, fileName, id);
                    }

                    InterviewAttachment attachment = new InterviewAttachment(fileName, signature.getData(), id, true);
                    attachment.setAttach(attach);
                    attachment.setTemplate(signatureTemplate);
                    attachments.add(attachment);
                }
            }
        }

        return attachments;
    }

    /**
     * True when testEntity is entity itself or one of its ancestors, found by walking
     * getParentEntity up to the global entity. Example: with child under person under global,
     * (child, person) gives true while (person, child) gives false, because the walk only moves
     * upward.
     */
    private boolean isContainedByEntity(Entity entity, Entity testEntity)
    {
        if (entity == testEntity)
        {
            return true;
        }
        Entity runEntity = entity;
        while (!runEntity.isGlobal())
        {
            runEntity = runEntity.getParentEntity();
            if (runEntity == testEntity)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns fileName, or a variant with '(n)' inserted before the last extension, that is unique
     * within the bucket of the given instance, and records the lower-cased result there. A null id
     * or one whose entity id is "global" uses the shared "global" bucket. Comparison ignores case:
     * with 'claim.pdf' already taken, 'Claim.PDF' becomes 'Claim(2).PDF', then 'Claim(3).PDF'. A
     * null fileName is returned unchanged and reserves nothing.
     */
    private String makeFileName(HashMap<String, List<String>> fileNamesByInstanceID, String fileName, InterviewInstanceIdentifier id)
    {
        String result = fileName;
        if (result != null)
        {
            String instanceID;
            if ((id != null) && !"global".equals(id.getEntityId()) )
            {
                instanceID = id.toString();
            }
            else
            {
                instanceID = "global";
            }

            List<String> fileNames;
            if (fileNamesByInstanceID.containsKey(instanceID))
            {
                fileNames = fileNamesByInstanceID.get(instanceID);
            }
            else
            {
                fileNames = new ArrayList<String>();
                fileNamesByInstanceID.put(instanceID, fileNames);
            }

            if (fileNames.contains(result.toLowerCase()))
            {
                int counter = 2;
                // No dot keeps the whole name and appends the suffix ('notes' becomes 'notes(2)');
                // a name that is only an extension keeps an empty stem ('.pdf' becomes '(2).pdf').
                int extIdx = result.lastIndexOf('.');
                String ext = (extIdx < 0) ? "" : result.substring(extIdx, result.length());
                String name = (extIdx < 0) ? result : ((extIdx == 0) ? "" : result.substring(0, extIdx));
                do
                {
                    String suffix = "(" + counter + ")" + ext;
                    result = name + suffix;
                    counter++;
                }
                while (fileNames.contains(result.toLowerCase()));
            }

            // Stored lower-cased so that every later contains check in this bucket is
            // case-insensitive.
            fileNames.add(result.toLowerCase());
        }
        return result;
    }

    /**
     * All files held by the session's entity instances: the files of every upload group and every
     * signature, each named uniquely across the session (a repeated name gets "(2)", "(3)"...).
     */
    public List<InterviewAttachment> generateFilesForUpload()
    {
        List<InterviewAttachment> attachments = new ArrayList<InterviewAttachment>();
        HashMap<String, List<String>> fileNames = new HashMap<String, List<String>>();
        // The order of entities, instances, upload groups and then signature fixes each file's
        // position, and that position becomes its session identifier below.
        for (Entity ent : session.getRulebase().getEntities())
        {
            for (EntityInstance inst : ent.getEntityInstances(session))
            {
                InterviewInstanceIdentifier id = new InterviewInstanceIdentifier(inst);
                for (UploadGroup group : ent.getUploadGroups())
                {
                    List<UploadFile> files = inst.getUploads(group);
                    if (files == null)
                        continue;
                    for (UploadFile file : files)
                        attachments.add(new InterviewAttachment(makeFileName(fileNames, file.getFileName(), null), file.getData(), id));
                }
                UploadFile signature = inst.getSignature();
                if (signature != null)
                    attachments.add(new InterviewAttachment(makeFileName(fileNames, signature.getFileName(), null), signature.getData(), id, true));
            }
        }
        // each file is known in the session by its position in this list
        for (int i = 0; i < attachments.size(); i++)
            attachments.get(i).setSessionIdentifier(i);
        return attachments;
    }

    /**
     * The file with the given session identifier (see generateFilesForUpload), or null.
     */
    public InterviewAttachment getAttachment(int sessionIdentifier)
    {
        // Rebuilds the full list on each call, so an identifier from an earlier list matches the
        // same file only while uploads and signatures are unchanged; negative or too-large
        // identifiers give null.
        List<InterviewAttachment> attachments = generateFilesForUpload();
        return (sessionIdentifier >= 0 && sessionIdentifier < attachments.size()) ? attachments.get(sessionIdentifier) : null;
    }

    /**
     * The data adaptor the host uses for this session (the session itself does not call it).
     */
    public void setDataAdaptor(DataAdaptorPlugin dataAdaptor)
    {
        this.dataAdaptor = dataAdaptor;
    }

    public DataAdaptorPlugin getDataAdaptor()
    {
        return dataAdaptor;
    }

    /**
     * The list provider plugin registered for this session, or null.
     */
    public ListProviderPlugin getListProvider()
    {
        return listProvider;
    }

    @Override
    public EventDispatcher getEventDispatcher()
    {
        return dispatcher;
    }

    /**
     * Adds a handler for this session's events to those registered from plugins.
     */
    public void registerEventHandler(InterviewSessionEventHandler handler)
    {
        dispatcher.registerHandler(handler);
    }

    public boolean isRandomAccessInterview()
    {
        return iRulebase.isRandomAccessInterview();
    }

    /**
     * Runs setData(InterviewScreen) inside its own transaction: commits when the result reports
     * success and rolls back otherwise; any RuntimeException also rolls back and is rethrown, so
     * no transaction opened here is left open.
     */
    public TransactionResult submit(InterviewScreen screen)
    {
        beginTransaction();
        TransactionResult result;
        try
        {
            result = setData(screen);
        }
        catch (RuntimeException ex)
        {
            rollbackTransaction();
            throw ex;
        }
        if (result.isSuccess())
            commitTransaction();
        else
            rollbackTransaction();
        return result;
    }

    /**
     * Same transaction handling as the screen overload, wrapped around setData(InterviewUserData);
     * the constructor loads initial data through this path.
     */
    public TransactionResult submit(InterviewUserData dataModel)
    {
        beginTransaction();
        TransactionResult result;
        try
        {
            result = setData(dataModel);
        }
        catch (RuntimeException ex)
        {
            rollbackTransaction();
            throw ex;
        }
        if (result.isSuccess())
            commitTransaction();
        else
            rollbackTransaction();
        return result;
    }

    /**
     * Fires BeforeSessionDestroyedEvent while the engine session is still reachable, then logs
     * instrumentation, then drops the engine session; afterwards getRuleSession returns null and
     * toString prints '<no session>'.
     */
    public void destroy()
    {
        EventUtils.fireEvent(this, new BeforeSessionDestroyedEvent(this));
        InstrumentationUtils.log(this, new InterviewSessionDestroyedEvent(this));
        session = null;
    }

    @Override
    public String toString()
    {
        // Guards against a destroyed session, whose engine session is null, so logging a destroyed
        // InterviewSession still works.
        return "InterviewSession {" + (getRuleSession() == null ? "<no session>" : getRuleSession().toString()) + ", "
                + iRulebase.toString() + '}';
    }

    @Override
    public InstrumentationDispatcher getInstrumentationDispatcher() {
        return instrumentationPlugin;
    }

    /**
     * Applies one submitted screen in a fixed order: entity collects first, then attribute inputs,
     * reference relationships, location, attachments and signatures, then think. Requires an
     * active transaction; problems are collected as errors or warnings and nothing is rolled back
     * here, which is left to the caller.
     */
    private TransactionResult setData(InterviewScreen screen)
    {
        if (!session.hasActiveTransaction())
            throw new InterviewDataException("Can not set data. There is no active transaction");
        TransactionResult result = new TransactionResult();

        HashMap<Entity, EntityCollectInterviewControl> entCollectCtrls = new HashMap<Entity, EntityCollectInterviewControl>();
        HashMap<InterviewInstanceIdentifier, HashMap<Attribute, InputInterviewControl>> attrCtrls = new HashMap<>();
        HashMap<InterviewInstanceIdentifier, HashMap<Relationship, ReferenceRelationshipInterviewControl>> refRelCtrls
                = new HashMap<InterviewInstanceIdentifier, HashMap<Relationship, ReferenceRelationshipInterviewControl>>();
        HashMap<InterviewInstanceIdentifier, SignatureInterviewControl> sigCtrls = new HashMap<InterviewInstanceIdentifier, SignatureInterviewControl>();
        HashMap<InterviewInstanceIdentifier, AttachmentInterviewControl> attachCtrls = new HashMap<InterviewInstanceIdentifier, AttachmentInterviewControl>();

        //gather up the inputs for each type - prefer inputs that are visible where multiple exist for one target (otherwise uncertainty values empty the collection)
        for (InterviewControl ctrl : screen.getAllControls())
        {
            // Entity collects are keyed by target entity and a stored visible control is kept,
            // otherwise the later control replaces it; attributes, relationships, signatures and
            // attachments follow the same rule using isEditable and are keyed by context.
            // Read-only attribute and relationship controls are skipped entirely.
            if (ctrl instanceof EntityCollectInterviewControl)
            {
                Entity ent = ((EntityCollectInterviewControl) ctrl).getRelationship().getTargetEntity();
                EntityCollectInterviewControl entCtrl = entCollectCtrls.get(ent);
                if (entCtrl != null && entCtrl.isVisible())
                    continue;
                entCollectCtrls.put(ent, (EntityCollectInterviewControl) ctrl);
            }
            else if (ctrl instanceof InputInterviewControl && !(ctrl instanceof ReadOnlyAttributeControl))
            {
                InterviewInstanceIdentifier ident = ctrl.getContext();
                HashMap<Attribute, InputInterviewControl> ctrls = attrCtrls.get(ident);
                Attribute attr = ((InputInterviewControl) ctrl).getAttribute();
                InputInterviewControl inCtrl = null;
                if (ctrls == null)
                {
                    ctrls = new HashMap<Attribute, InputInterviewControl>();
                    attrCtrls.put(ident, ctrls);
                }
                else
                    inCtrl = ctrls.get(attr);
                if (inCtrl != null && inCtrl.isEditable())
                    continue;
                ctrls.put(attr, (InputInterviewControl) ctrl);
            }
            else if (ctrl instanceof ReferenceRelationshipInterviewControl && !(ctrl instanceof ReadOnlyRelationshipControl))
            {
                InterviewInstanceIdentifier ident = ctrl.getContext();
                HashMap<Relationship, ReferenceRelationshipInterviewControl> ctrls = refRelCtrls.get(ident);
                Relationship rel = ((ReferenceRelationshipInterviewControl) ctrl).getRelationship();
                ReferenceRelationshipInterviewControl relCtrl = null;
                if (ctrls == null)
                {
                    ctrls = new HashMap<Relationship, ReferenceRelationshipInterviewControl>();
                    refRelCtrls.put(ident, ctrls);
                }
                else
                    relCtrl = ctrls.get(rel);
                if (relCtrl != null && relCtrl.isEditable())
                    continue;
                ctrls.put(rel, (ReferenceRelationshipInterviewControl) ctrl);
            }
            else if (ctrl instanceof SignatureInterviewControl)
            {
                SignatureInterviewControl sigCtrl = sigCtrls.get(ctrl.getContext());
                if (sigCtrl != null && sigCtrl.isEditable())
                    continue;
                sigCtrls.put(ctrl.getContext(), (SignatureInterviewControl) ctrl);
            }
            else if (ctrl instanceof AttachmentInterviewControl)
            {
                AttachmentInterviewControl attachCtrl = attachCtrls.get(ctrl.getContext());
                if (attachCtrl != null && attachCtrl.isEditable())
                    continue;
                attachCtrls.put(ctrl.getContext(), (AttachmentInterviewControl) ctrl);
            }
        }

        //sweep through entity collects first as any items added will need further rule processing
        Rulebase rb = session.getRulebase();
        // The screen's own context instance is kept so deleteEntityInstance can refuse to remove
        // it or any of its ancestors.
        EntityInstance screenInst = screen.getContext().getEntityInstance(this);
        if (entCollectCtrls.size() > 0)
        {
            // Walking the rulebase entities and removing each from the map processes collects in
            // rulebase entity order rather than in screen order.
            for (Entity ent : rb.getEntities())
            {
                EntityCollectInterviewControl entCollectCtrl = entCollectCtrls.remove(ent);
                if (entCollectCtrl != null)
                {
                    // A collect whose parent context no longer resolves adds
                    // UnknownEntityInstanceError and is skipped, while other collects still run.
                    EntityInstance inst = entCollectCtrl.getContext().findEntityInstance(this);
                    if (inst == null)
                    {
                        result.addError(new UnknownEntityInstanceError(entCollectCtrl.getContext()));
                        continue;
                    }

                        // A visible collect is treated as the full list of children for its
                        // parent.
                        if (entCollectCtrl.isVisible())
                        {
                            Entity targetEnt = entCollectCtrl.getRelationship().getTargetEntity();

                            //check for duplicates - desired state and remove and re-add.
                            //exceptions need to be caught and converted to DuplicateEntityInstanceError if otherwise can't recognise the case.
                            HashSet<String> instNames = new HashSet<String>();
                            List<String> instsToAdd = new ArrayList<String>();
                            // Each on-screen name is either new (queued for creation), already a
                            // child of this parent (kept), or an instance of the target entity
                            // under another parent, which adds DuplicateEntityInstanceError
                            // without stopping the rest of the collect.
                            for (EntityInstanceInterviewControl instCtrl : entCollectCtrl.getInstances())
                            {
                                InterviewInstanceIdentifier instId = instCtrl.getContext();
                                instNames.add(instId.getInstanceName());
                                EntityInstance childInst = targetEnt.getEntityInstance(session, instId.getInstanceName());
                                if (childInst == null)
                                    instsToAdd.add(instId.getInstanceName());
                                else if (childInst.getParent() != inst)
                                {
                                    result.addError(new DuplicateEntityInstanceError(instId.getEntityId(),
                                            instId.getInstanceName()));
                                }
                            }
                            //remove instances not on screen
                            for (EntityInstance child : inst.getChildren(targetEnt))
                                if (!instNames.contains(child.getName()))
                                    deleteEntityInstance(child, screenInst, result);

                            //add new instances
                            for (String instName : instsToAdd)
                                addEntityInstance(inst, targetEnt, instName, result);

                            //mark completeness
                            inst.markContainmentComplete(true, targetEnt);
                        }
                        else if (useJSONInterview())//This if...else block is present to handle JSON mapping
                        {
                            // A hidden collect in a JSON interview may not change anything: a
                            // different count or any current child name missing from the submitted
                            // instances adds a warning only and no instance is touched.
                            List<EntityInstance> currentInsts = entCollectCtrl.getRelationship().getKnownTargets(inst);
                            if (entCollectCtrl.getInstances().size() != currentInsts.size())
                            {
                                result.addWarning(new InvalidValueChangeWarning(entCollectCtrl));
                            }
                            else
                            {//potential match in instances (length), need to check if names match to be sure (nothing out of order)
                                for (EntityInstance target : currentInsts)
                                {
                                    if (entCollectCtrl.findInstance(target.getName()) == null)
                                    {
                                        result.addWarning(new InvalidValueChangeWarning(entCollectCtrl));
                                        break;
                                    }
                                }
                            }
                        }
                }
            }
        }

        //sweep through the remaining non-array attributes and set their values
        for (Map.Entry<InterviewInstanceIdentifier, HashMap<Attribute, InputInterviewControl>> entry : attrCtrls.entrySet())
        {
            InterviewInstanceIdentifier ident = entry.getKey();
            EntityInstance inst = ident.findEntityInstance(this);

            // Outside JSON interviews a context whose instance vanished is skipped silently; in
            // JSON interviews the loop continues with the missing instance.
            if ( !useJSONInterview() && inst == null)
            {
                //can happen if the instances are cleared after generating the screen. Don't treat as error.
                continue;
            }

            for (InputInterviewControl inCtrl : entry.getValue().values())
            {
                // Each control collects into its own result first and is then merged, so one
                // control's outcome never masks another's.
                TransactionResult ctrlResult = new TransactionResult();
                Attribute attr = inCtrl.getAttribute();
                Object newVal = inCtrl.getValue();
                Object oldVal = attr.getValue(inst);
                // The mandatory check comes before the editable check, so a mandatory read-only
                // control with no value still errors. Null, Uncertain.INSTANCE and, for TEXT
                // attributes only, the empty string count as missing.
                if (inCtrl.isMandatory()
                        && (newVal == null || newVal == Uncertain.INSTANCE
                        || (attr.getValueType() == AttributeType.TEXT && newVal.equals(""))))
                {
                    ctrlResult.addError(new MissingValueError(attr, ident));
                }
                else if (!inCtrl.isEditable()
                        && ((newVal == null && oldVal != null) || (newVal != null && !newVal.equals(oldVal))))
                {
                    ctrlResult.addWarning(new InvalidValueChangeWarning(inCtrl, oldVal));//warning as this is not necessarily immediately apparent to the user.
                }
                else if (inCtrl.isEditable())
                    setAttributeValue(inst, ctrlResult, attr, newVal);
                result.copyAllFrom(ctrlResult);
            }
        }

        //sweep through reference relationships and do wire up
        for (Map.Entry<InterviewInstanceIdentifier, HashMap<Relationship, ReferenceRelationshipInterviewControl>> entry
                : refRelCtrls.entrySet())
        {
            InterviewInstanceIdentifier ident = entry.getKey();
            EntityInstance inst = ident.getEntityInstance(this);
            for (ReferenceRelationshipInterviewControl refRelCtrl : entry.getValue().values())
            {
                Relationship rel = refRelCtrl.getRelationship();
                List<String> allSet = refRelCtrl.getAllSet();
                // Editable relationships go through setRelationship, whose
                // InterviewEngineException for an unknown non-inferable target is not caught here
                // and escapes to the caller, where submit rolls back.
                if (refRelCtrl.isEditable())
                {
                    setRelationship(inst, rel, allSet, result);
                }
                else//This if...else block is present to handle JSON mapping
                {
                    // Read-only relationships are compared as name sets: a different count or any
                    // current target missing from the submitted names adds a warning, and nothing
                    // is written.
                    List<EntityInstance> currentTargets = rel.getKnownTargets(inst);
                    if (currentTargets.size() != allSet.size())
                    {
                        result.addWarning(new InvalidValueChangeWarning(refRelCtrl));
                    }
                    else
                    {
                        //potential match in instances (length), need to check if names match to be sure (nothing out of order)
                        for (EntityInstance target : currentTargets)
                        {
                            if (!allSet.contains(target.getName()))
                            {
                                result.addWarning(new InvalidValueChangeWarning(refRelCtrl));
                                break;
                            }
                        }
                    }

                }
            }
        }

        //handle global inputs - a longitude or latitude value without its attribute is an error
        // At this point, we don't know which control has caused the data to be put into the screen - so we just update global attribs and reanalyse controls
        if ( (screen.getLongitude() != null && screen.getLongitudeAttribute() == null)
                || (screen.getLatitudeAttribute() == null && screen.getLatitude() != null) )
        {
            result.addError(new InvalidLocationDataError());
        }
        else
        {
            //need to write into a context calculated from the context of the screen, but also takes account of the context of the latlong Attributes
            // In practice it is the global context - but a context should not be assumed
            if (screen.getLongitudeAttribute() != null)
            {
                EntityInstance inst = RuleSessionUtils
                        .getEvaluationContext(screen.getContext().findEntityInstance(this), screen.getLongitudeAttribute());
                setAttributeValue(inst, result, screen.getLongitudeAttribute(), screen.getLongitude());
            }
            if (screen.getLatitudeAttribute() != null)
            {
                EntityInstance inst = RuleSessionUtils
                        .getEvaluationContext(screen.getContext().findEntityInstance(this), screen.getLatitudeAttribute());
                setAttributeValue(inst, result, screen.getLatitudeAttribute(), screen.getLatitude());
            }
        }

        // Declared outside the loop, so it is shared by all attachment controls on the screen; it
        // turns true when any stored file is removed or any valid new file is added, and drives
        // the single total-size check after the loop.
        boolean attachChanged = false;
        //sweep through attachments
        for (AttachmentInterviewControl attachCtrl : attachCtrls.values())
        {
            //Build the whole list of files if editable
            //then do a count and lengths check - add errors if over totals
            //then do the setAttachments
            if (!attachCtrl.isEditable() && ((attachCtrl.getNewAttachments().size()
                    + attachCtrl.getRemovedAttachments().size()) > 0))
            {
                result.addWarning(new InvalidValueChangeWarning(attachCtrl));
            }
            else if (attachCtrl.isMandatory() && attachCtrl.totalAttachments() <= 0)
            {
                result.addError(new MissingAttachmentError(attachCtrl));
            }
            else if (attachCtrl.isEditable())
            {
                boolean hasInvalidFile = false;
                EntityInstance inst = attachCtrl.getContext().getEntityInstance(this);
                UploadGroup group = inst.getEntity().getUploadGroup(attachCtrl.getUploadGroupName());

                if (group == null)
                { //error if the upload group name cannot be found
                    result.addError(new UnknownUploadGroupError(attachCtrl.getUploadGroupName(), inst.getEntity().getName()));
                    continue;
                }
                List<UploadFile> files = new ArrayList<UploadFile>();
                // The new list is the stored files minus those whose ids were removed, keeping
                // their order, with valid new files appended after them.
                List<UploadFile> existingFiles = inst.getUploads(group);

                //remove the required files
                if ((existingFiles != null))
                {
                    HashSet<String> removedIds = new HashSet<String>(attachCtrl.getRemovedAttachments());

                    for (UploadFile f : existingFiles)
                    {
                        if (!removedIds.contains(f.getId()))
                        {
                            files.add(f);
                        }
                        else
                        {
                            attachChanged = true;
                        }
                    }
                }

                //add valid files
                for (UploadFile f : attachCtrl.getNewAttachments())
                {
                    // isAttachmentValid records the reason for each bad file, so one control can
                    // report several errors, and any bad file blocks the whole control's write
                    // below.
                    if (isAttachmentValid(group, f, result, attachCtrl.getId()))
                    {
                        files.add(f);
                        attachChanged = true;
                    }
                    else
                    {
                        hasInvalidFile = true;
                    }
                }
                if (!hasInvalidFile && attachChanged)
                {//only set the attachments if all files are valid
                    setAttachments(attachCtrl.getId(), inst, group, files, result);
                }
            }
        }

        if (attachChanged)
        {
            // The session-wide size total is checked once after all controls, covering uploads on
            // every instance and not just this screen.
            checkTotalAttachSize(result);
        }

        //wire up signatures
        for (SignatureInterviewControl sigCtrl : sigCtrls.values())
        {
            // Unlike attributes, a changed read-only signature gets a warning and still reaches
            // the mandatory check below; it is never written, because the write branch also needs
            // isEditable.
            if (!sigCtrl.isEditable() && sigCtrl.signatureChanged())
            {
                result.addWarning(new InvalidValueChangeWarning(sigCtrl));
            }
            UploadFile sig = sigCtrl.getSignature();
            if (sigCtrl.isMandatory() && sig == null)
            {
                result.addError(new SignatureBlankError(sigCtrl));
            }
            else if (sigCtrl.signatureChanged() && sigCtrl.isEditable())
            {
                // With a 5 MB limit the threshold is 5 × 1024 × 1024 = 5,242,880 bytes; a
                // signature one byte larger errors. A changed signature that is null skips the
                // size test and clears the stored signature.
                if (sig != null && sig.getData().length > (configProperties.getAttachmentMaxMBSingle() * 1024 * 1024))
                {
                    result.addError(new AttachmentExceedsLimitError(sig.getFileName(), sigCtrl.getId(),
                            configProperties.getAttachmentMaxMBSingle()));
                }
                else
                {
                    EntityInstance inst = sigCtrl.getContext().getEntityInstance(this);
                    inst.setSignature(sig);
                }
            }
        }

        //re-run rules
        if (result.isSuccess())
        {
            // Rules run only when no errors were recorded; the listener is cleared first so only
            // this think's output is reported, and any exception from think becomes an error
            // instead of propagating.
            try
            {
                inferencingListener.clearAll();
                session.think();
            }
            catch (RuleScriptException ex)
            {
                hubLog.error("Error during think of policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                result.addError(new RuleScriptError(ex));
            }
            catch (Exception ex)
            {
                hubLog.error("Error during think of policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                result.addError(new ThinkError(ex.getMessage(), ex));
            }
        }

        //Get events and errors raised by think
        result.addError(inferencingListener.getErrors());
        result.addEvent(inferencingListener.getEvents());
        result.addWarning(inferencingListener.getWarnings());

        //Check value change errors
        for (AttributeValueResetEvent e : inferencingListener.getValueResetEvents())
        {
            HashMap<Attribute, InputInterviewControl> ctrls
                    = attrCtrls.get(new InterviewInstanceIdentifier(e.getFilterInstance()));
            if (ctrls != null && ctrls.containsKey(e.getAttribute()))
            {
                //error, attempting to set data that has been reset
                result.addError(new AttributeValueResetError(e));
            }
        }

        return result;
    }

    /**
     * Applies an InterviewUserData model: per rulebase entity it deletes, checks, creates and
     * updates instances with their values, uploads and signature, then reports unknown entities,
     * wires relationships, records completeness and runs think. It needs an active transaction but
     * never begins or ends one. Entities are handled in getEntities order, so a child whose parent
     * is created in this same call is found only if the parent's entity comes first.
     */
    public TransactionResult setData(InterviewUserData data)
    {
        if (!session.hasActiveTransaction())
            throw new InterviewDataException("Can not set data. There is no active transaction");

        String rulebaseIdentifier = iRulebase.getIdentifier();
        //create instances
        TransactionResult result = new TransactionResult();
        // Lets the relationship pass reach instances created in this call, including those whose
        // name was not set from a name-based identifier.
        HashMap<InterviewInstanceIdentifier, EntityInstance> instancesById
                = new HashMap<InterviewInstanceIdentifier, EntityInstance>();
        // Every rulebase entity name, collected during the loop and used afterwards to report data
        // for entities the rulebase does not have.
        HashSet<String> allEntities = new HashSet<String>();
        boolean filesChanged = false;
        for (Entity ent : session.getRulebase().getEntities())
        {
            allEntities.add(ent.getName());
            List<InterviewEntityInstance> insts = data.getInstancesForEntity(ent.getName());
            if (insts.size() > 0)
            {
                for (InterviewEntityInstance interviewInst : insts)
                {
                    EntityInstance inst = interviewInst.getIdentifier().findEntityInstance(this);
                    // Global instances have no parent; for every other entity the parent
                    // identifier must resolve to an existing instance.
                    EntityInstance parentInst = ent.isGlobal() ? null
                            : interviewInst.getParentIdent().findEntityInstance(this);
                    // status 4: delete
                    if (interviewInst.getStatus() == InterviewEntityInstance.STATUS_DELETE)
                    {
                        // A delete request for an instance that does not exist is ignored; an
                        // engine failure while deleting becomes EntityInstanceDeleteError.
                        if (inst != null)
                        {
                            try
                            {
                                session.deleteEntityInstance(inst);
                            }
                            catch (Exception ex)
                            {
                                hubLog.error("Error removing entity instance in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                                result.addError(new EntityInstanceDeleteError(ex.getMessage(),
                                        inst.getEntity().getName(), inst.getName()));
                            }
                        }
                    }
                    else
                    {
                        // Rejects a non-global instance with no resolvable parent or whose parent
                        // is of the wrong entity, and any existing instance whose current parent
                        // differs from the one given; the whole instance, values included, is
                        // skipped.
                        if (!ent.isGlobal() && (parentInst == null
                                || ent.getParentEntity() != parentInst.getEntity())
                                || (inst != null && inst.getParent() != parentInst))
                        {
                            //parent entities either do not match or are not the same instance as recorded in the interview instance
                            result.addError(new ContainmentHierarchyError(
                                    "Invalid parent entity instance: " + interviewInst.getParentIdent(),
                                    interviewInst.getEntityId(), interviewInst.getInstanceName()));
                            continue;
                        }
                        // status 2: new
                        if (inst != null && interviewInst.getStatus() == InterviewEntityInstance.STATUS_CREATE)
                        {
                            hubLog.error("Error creating entity instance in policy model " + iRulebase.getIdentifier() + " - instance already exists: " + interviewInst.getIdentifier());
                            result.addError(new DuplicateEntityInstanceError(interviewInst.getEntityId(),
                                    interviewInst.getInstanceName()));
                            continue;
                        }
                        // status 1: update
                        if (inst == null && interviewInst.getStatus() == InterviewEntityInstance.STATUS_UPDATE)
                        {
                            hubLog.error("Can not update entity instance in policy  " + iRulebase.getIdentifier() + " - instance does not exist: " + interviewInst.getIdentifier());
                            result.addError(new UnknownEntityInstanceError(interviewInst.getEntityId(),
                                    interviewInst.getInstanceName()));
                            continue;
                        }
                        // Any status with the 2 bit set creates a missing instance; an update for
                        // a missing instance was already rejected above. The name is set only for
                        // a name-based identifier, otherwise the engine's default name stays.
                        if (inst == null && (interviewInst.getStatus() & 2) > 0)
                        {
                            try
                            {
                                inst = session.createEntityInstance(ent, parentInst);
                                if (interviewInst.getIdentifier().getType() == InstanceIdentifierType.InstanceName)
                                {//could fail if both status New and Name set
                                    inst.setName(interviewInst.getInstanceName());
                                }
                            }
                            catch (Exception ex)
                            {
                                hubLog.error("Error creating entity instance in policy model " + rulebaseIdentifier + " - " + ex.getMessage(), ex);
                                result.addError(new EntityInstanceCreationError(ex.getMessage(),
                                        interviewInst.getEntityId(), interviewInst.getInstanceName()));
                                continue;
                            }
                        }
                        instancesById.put(interviewInst.getIdentifier(), inst);
                        //set attribute values
                        for (Map.Entry<String, Object> entry : interviewInst.getAttributeValues().entrySet())
                        {
                            String attrName = entry.getKey();
                            Object val = entry.getValue();
                            Attribute attr = inst.getEntity().getAttribute(attrName);
                            if (attr == null)
                            {
                                hubLog.error("Error setting value for attribute '" + attrName + "' in policy model " + rulebaseIdentifier + " - attribute does not exist in entity: " + interviewInst.getEntityId());
                                result.addError(new UnknownAttributeError(attrName, inst));
                                continue;
                            }
                            setAttributeValue(inst, result, attr, val);
                        }
                        // Uploads are set per named group with no control id; filesChanged gathers
                        // across all instances so the total size is checked once.
                        for (Map.Entry<String, List<UploadFile>> entry : interviewInst.getAllUploads().entrySet())
                        {
                            UploadGroup group = ent.getUploadGroup(entry.getKey());
                            if (group == null)
                            {
                                result.addError(new UnknownUploadGroupError(entry.getKey(), ent.getName()));
                            }
                            else
                            {
                                filesChanged |= setAttachments(null, inst, group, entry.getValue(), result);
                            }
                        }

                        //set signature if needed
                        setSignature(inst, interviewInst, result);

                    }
                }
            }
        }

        if (filesChanged)
        {
            checkTotalAttachSize(result);
        }

        //check for non-existant entities
        for (String entId : data.getAllInstancesByEntity().keySet())
        {
            if (!allEntities.contains(entId))
                result.addError(new UnknownEntityError(entId));
        }

        //process relationships
        for (InterviewEntityInstance interviewInst : data.getAllInstances())
        {
            if (interviewInst.getStatus() == InterviewEntityInstance.STATUS_DELETE)
            { //don't wire up relationships on instances to be deleted
                continue;
            }
            EntityInstance srcInst = instancesById.get(interviewInst.getIdentifier());
            if (srcInst == null)
            {
                interviewInst.getIdentifier().findEntityInstance(this);
            }
            if (srcInst == null)
                continue;
            Entity srcEnt = srcInst.getEntity();
            for (Map.Entry<String, List<String>> entry : interviewInst.getRelationshipsById().entrySet())
            {
                Relationship rel = srcEnt.getRelationship(entry.getKey());
                if (rel == null)
                {
                    hubLog.error("Error setting relationship '" + entry.getKey() + "' in policy model " + rulebaseIdentifier + " - relationship does not exist in entity: " + srcEnt.getName());
                    result.addError(new UnknownRelationshipError(entry.getKey()));
                    continue;
                }
                Entity targetEnt = rel.getTargetEntity();
                List<String> targets = entry.getValue();
                // Null targets make the relationship unknown; an empty list makes it known with no
                // targets. Example: null for a relationship currently holding one target leaves it
                // unknown, while [] leaves it known and empty.
                if (targets == null)
                {
                    rel.setUnknown(srcInst);
                }
                else if (targets.size() == 0)
                {
                    rel.setInstance(srcInst, new ArrayList<EntityInstance>(0));
                }
                else
                {
                    //all targets should exist at this point.
                    List<EntityInstance> targetInsts = new ArrayList<EntityInstance>(targets.size());
                    for (String instName : targets)
                    {
                        EntityInstance targetInst = targetEnt.getEntityInstance(session, instName);
                        if (targetInst == null)
                        {
                            hubLog.error("Error setting relationship '" + entry.getKey() + "' in policy model - " + rulebaseIdentifier + " - target instance does not exist: " + new InterviewInstanceIdentifier(targetEnt.getName(), instName));
                            result.addError(new InvalidRelationshipInstanceError(rel, interviewInst.getIdentifier(),
                                    new InterviewInstanceIdentifier(targetEnt.getName(), instName),
                                    " target instance does not exit."));
                        }
                        else
                            targetInsts.add(targetInst);
                    }
                    if (targetInsts.size() == targets.size())
                    {
                        try
                        {
                            rel.setInstance(srcInst, targetInsts);
                        }
                        catch (Exception ex)
                        {
                            hubLog.error("Error wiring up relationships in policy model " + rulebaseIdentifier + " - " + ex.getMessage(), ex);
                            // An engine failure while setting the targets is reported once per
                            // intended target, each error carrying the engine message.
                            for (EntityInstance target : targetInsts)
                            {
                                result.addError(new InvalidRelationshipInstanceError(rel, srcInst, target, ex.getMessage()));
                            }
                        }
                    }
                }
            }
        }

        //process completeness
        for (Map.Entry<InterviewInstanceIdentifier, HashMap<String, Boolean>> entry
                : data.getContainmentCompletenessMap().entrySet())
        {
            // Completeness is applied only when the parent exists and the named entity is a direct
            // child entity of the parent's entity and is not inferred; other entries are dropped
            // without error.
            EntityInstance parentInst = entry.getKey().findEntityInstance(this);
            if (parentInst != null)
            {
                for (Map.Entry<String, Boolean> completeEntry : entry.getValue().entrySet())
                {
                    Entity ent = iRulebase.getRulebase().getEntity(completeEntry.getKey());
                    if (ent != null && ent.getParentEntity() == parentInst.getEntity() && !ent.isInferred())
                    {
                        parentInst.markContainmentComplete(completeEntry.getValue(), ent);
                    }
                }
            }
        }

        //re-run rules
        if (result.isSuccess())
        {
            // Same guarded think as the screen path: skipped when errors exist, listener cleared
            // first, exceptions converted to errors.
            try
            {
                inferencingListener.clearAll();
                session.think();
            }
            catch (RuleScriptException ex)
            {
                hubLog.error("Error during think of policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                result.addError(new RuleScriptError(ex));
            }
            catch (Exception ex)
            {
                hubLog.error("Error during think of policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                result.addError(new ThinkError(ex.getMessage(), ex));
            }
        }

        //Get events and errors raised by think
        result.addError(inferencingListener.getErrors());
        result.addEvent(inferencingListener.getEvents());
        result.addWarning(inferencingListener.getWarnings());

        //Check value change errors
        for (AttributeValueResetEvent e : inferencingListener.getValueResetEvents())
        {
            InterviewEntityInstance interviewInst = data.findInstance(e.getAttribute().getEntity().getName(),
                    e.getInstance().getName());
            if (interviewInst != null
                    && interviewInst.getAttributeValues().containsKey(e.getAttribute().getName()))
            {
                //error, attempting to set data that has been reset
                result.addError(new AttributeValueResetError(e));
            }
        }

        return result;
    }

    /**
     * Checks a file against its group's extension whitelist, then for empty content, then against
     * the single-file size limit, adding one error for the first failure. The extension is the
     * text after the last dot, lower-cased: 'Scan.JPG' gives 'jpg', while 'notes' and 'notes.'
     * give ''. A null whitelist allows every extension.
     */
    private boolean isAttachmentValid(UploadGroup group, UploadFile file, TransactionResult result, String controlId)
    {
        String fileName = file.getFileName();
        int idx = fileName.lastIndexOf('.');
        String ext = (idx > -1) && (idx + 1 < fileName.length()) ?
                fileName.substring(idx + 1, fileName.length()) : "";
        ext = ext.toLowerCase();
        if (group.getExtWhiteList() != null && !group.getExtWhiteList().contains(ext))
        {
            result.addError(new AttachmentNotAllowedError(fileName, ext, group.getExtWhiteList(),
                    controlId));
            return false;
        }

        if (file.getData().length == 0)
        {
            result.addError(new AttachmentEmptyError(file.getFileName(), controlId));
            return false;
        }

        // With a 10 MB limit the threshold is 10 × 1024 × 1024 = 10,485,760 bytes; a file of
        // exactly that size passes and one byte more fails.
        if (file.getData().length > (configProperties.getAttachmentMaxMBSingle() * 1024 * 1024))
        {
            result.addError(new AttachmentExceedsLimitError(fileName, controlId,
                    configProperties.getAttachmentMaxMBSingle()));
            return false;
        }
        return true;
    }

    /**
     * Attempts to set the value of the attribute instance
     *
     * @param inst       entity instance to set the value on
     * @param ctrlResult result to add errors to
     * @param attr       attribute to set
     * @param newVal     new Value
     * @return true if the value has changed. False otherwise.
     */
    private boolean setAttributeValue(EntityInstance inst, TransactionResult ctrlResult, Attribute attr,
            Object newVal)
    {
        try
        {
            // The engine is called only when the value differs, compared null-safely through
            // equals on the new value, so unchanged inputs leave session state alone and return
            // false. Example: 5 over 5 returns false without a set; null over 5 sets and returns
            // true.
            Object oldVal = attr.getValue(inst);
            if ((newVal == null && oldVal != null) || (newVal != null && !newVal.equals(oldVal)))
            {
                attr.setValue(inst, newVal);
                return true;
            }
        }
        catch (Exception ex)
        {

            // Every failure is logged on the hub logger and turned into an error on the result;
            // validation failures keep their ValidationException, all others become
            // AttributeValueTypeError. Nothing is rethrown, so callers continue with the next
            // value and receive false.
            if (ex instanceof ValidationException)
            {
                hubLog.error("OPA-VAL-001:" + "Value provided for attribute '" + attr.getName() + "' in policy model " + iRulebase.getIdentifier() + " failed input validation restrictions - " + ex.getMessage());
                ctrlResult.addError(new AttributeValidationError((ValidationException) ex, attr, inst, newVal));
            }
            else if (ex instanceof TemporalOrderingException)
            {
                hubLog.error("OPA-VAL-003:" + "Error setting temporal value for attribute '" + attr.getName() + " in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage());
                ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
            }
            else if (ex instanceof IllegalArgumentException)
            {
                hubLog.error("OPA-VAL-004:" + "Error setting value for attribute '" + attr.getName() + "' in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage());
                ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
            }
            else if (ex instanceof IllegalStateException)
            {
                hubLog.error("OPA-VAL-005:" + "Error setting value for attribute '" + attr.getName() + "' in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
            }
            else
            {
                hubLog.error("Error setting value for attribute '" + attr.getName() + "' in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                ctrlResult.addError(new AttributeValueTypeError(attr, inst, newVal, ex));
            }
        }
        return false;
    }

    /**
     * Wires up the relationship using the instance names passed. A null list will cause the relationship to be unknown.
     *
     * @param srcInst    source of the relationship
     * @param rel        relationship to wire up
     * @param newTargets new targets
     * @param result     result to add errors to
     * @return true if the relationship has changed. False otherwise.
     */
    private boolean setRelationship(EntityInstance srcInst, Relationship rel, List<String> newTargets,
            TransactionResult result)
    {
        // A null list makes the relationship unknown only when it is currently known or has known
        // targets; otherwise nothing changes and false is returned.
        if (newTargets == null)
        {
            if (rel.isKnown(srcInst) || rel.getKnownTargets(srcInst).size() > 0)
            {
                rel.setUnknown(srcInst);
                return true;
            }
        }
        else
        {
            HashSet<EntityInstance> currentTargets = new HashSet<EntityInstance>(rel.getKnownTargets(srcInst));

            ArrayList<EntityInstance> newTargetInsts = new ArrayList<EntityInstance>(newTargets.size());
            // Setting any list, even an empty one, on a relationship that is still unknown counts
            // as a change because it becomes known.
            boolean change = !rel.isKnown(srcInst);
            Relationship reverseRel = rel.getSymmetricRelationship();
            for (String instStr : newTargets)
            {
                InterviewInstanceIdentifier ident
                        = new InterviewInstanceIdentifier(rel.getTargetEntity().getName(), instStr);
                EntityInstance target = ident.findEntityInstance(this);
                // Names matching no instance are dropped when the target entity is inferred or
                // loadable externally; otherwise InterviewEngineException is thrown, which is
                // outside the try below and escapes the calling method.
                if (target == null)
                {
                    //instance will only exist at this point:-
                    // a) if they are new instances created by other partner components on the page
                    // b) instances that are inferred.
                    if (!canBeInferred(rel.getTargetEntity()))
                        throw new InterviewEngineException("Entity instance does not exist: " + ident);
                }
                else
                {
                    //check for a change to the targets.
                    change = change || !currentTargets.contains(target);
                    newTargetInsts.add(target);
                }
            }
            // Catches removals: with current targets {a, b} and new [a], every new target is
            // already present, so only the size check marks the change.
            change |= (currentTargets.size() != newTargetInsts.size());
            if (change)
            {
                try
                {
                    // In a single-source relationship a target may belong to one source only.
                    // Example: car c1 is a target of p1 and p2 now claims [c1]; the reverse
                    // relationship of c1 gives [p1], which is not p2, so p1's targets are reset
                    // without c1 before p2's list is set.
                    if (rel.isSingleSource())
                    {
                        //have to remove this source from any other entity instances of the
                        //source entities' known targets.
                        for (EntityInstance target : newTargetInsts)
                        {
                            List<EntityInstance> revTargets = reverseRel.getKnownTargets(target);
                            if (revTargets.size() == 1)
                            {
                                EntityInstance otherSrc = revTargets.get(0);
                                if (otherSrc != srcInst)
                                {
                                    List<EntityInstance> otherTargets = new ArrayList<EntityInstance>(
                                            rel.getKnownTargets(otherSrc));
                                    otherTargets.remove(target);
                                    rel.setInstance(otherSrc, otherTargets);
                                }
                            }
                        }
                    }
                    rel.setInstance(srcInst, newTargetInsts);
                }
                catch (Exception ex)
                {
                    hubLog.error("Error wiring up relationships in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
                    result.addError(new InvalidRelationshipInstanceError(rel,
                            new InterviewInstanceIdentifier(srcInst), "Can not set targets for relationship \"" + rel.getName() + "\":" + ex.getMessage()));
                }
            }
            // Reports the change even when setInstance failed and an error was recorded instead of
            // the write.
            return change;
        }
        return false;
    }

    /**
     * Deletes one instance through its own engine session after walking from the screen's context
     * instance up through getParent; if the instance is that context or one of its ancestors the
     * deletion is refused. The refusal is thrown inside the try, so it, like any engine failure,
     * becomes EntityInstanceDeleteError rather than escaping. A null screen instance skips the
     * walk.
     */
    private void deleteEntityInstance(EntityInstance instance, EntityInstance screenInst, TransactionResult result)
    {
        try
        {
            //refuse to delete the screen's context instance or any of its ancestors
            EntityInstance e = screenInst;
            while (e != null)
            {
                if (e != instance)
                    e = e.getParent();
                else
                    throw new Exception("Deleting this instance will cause the screen to be removed.");
            }
            instance.getSession().deleteEntityInstance(instance);
        }
        catch (Exception ex)
        {
            hubLog.error("Error creating removing entity instance in policy model "
                    + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
            result.addError(new EntityInstanceDeleteError(ex.getMessage(),
                    instance.getEntity().getName(), instance.getName()));
        }
    }

    /**
     * Creates the child under parent and then names it; a failure in either step becomes
     * EntityInstanceCreationError instead of an exception.
     */
    private void addEntityInstance(EntityInstance parent, Entity newInstanceEntity, String instName, TransactionResult result)
    {
        try
        {
            EntityInstance childInst = parent.getSession().createEntityInstance(newInstanceEntity, parent);
            childInst.setName(instName);
        }
        catch (Exception ex)
        {
            hubLog.error("Error creating entity instance in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
            result.addError(new EntityInstanceCreationError(ex.getMessage(),
                    newInstanceEntity.getName(), instName));
        }
    }

    /**
     * Set attachments on an attachment attribute and generate an error if needed about changing attachments
     *
     * @param controlId  id of the attachment control
     * @param inst       instance to set the attachments on
     * @param group      upload group being modified - used specifically to generate errors
     * @param files      the list of attachments
     * @param result     transaction result to collect errors
     * @return whether changes were made
     */
    private boolean setAttachments(String controlId, EntityInstance inst, UploadGroup group, List<UploadFile> files, TransactionResult result)
    {
        List<UploadFile> existingFiles = inst.getUploads(group);
        // A change is seen when exactly one list is null, when their sizes differ, or below when
        // any new file id is missing from the old ids; the same files in another order are not a
        // change.
        boolean change = (existingFiles == null && files != null) || (existingFiles != null && files == null) || (existingFiles != null && files.size() != existingFiles.size());
        boolean valid = true;

        HashSet<String> existingIds = new HashSet<String>();
        //Check attachments and find an file id changes
        if (existingFiles != null)
        {
            for (UploadFile f : existingFiles)
            {
                existingIds.add(f.getId());
            }
        }
        if (files != null)
        {
            for (UploadFile f : files)
            {
                // Every file in the new list is validated, including ones already stored, and the
                // uploads are written only if all are valid and something changed.
                valid &= isAttachmentValid(group, f, result, controlId);
                change |= !existingIds.contains(f.getId());
            }
        }
        if (valid && change)
        {
            try
            {
                inst.setUploads(group, files);
            }
            catch (Exception ex)
            {
                hubLog.error("Error setting attachments in " + iRulebase.getIdentifier() + " - " + ex.getMessage());
                InterviewInstanceIdentifier instId = new InterviewInstanceIdentifier(inst);

                // Engine rejections become specific errors: too many files for the group's
                // maximum, a disallowed extension, or a general ScreenDataError naming the group
                // and instance.
                if (ex instanceof MaxUploadExceededException)
                {
                    result.addError(new AttachmentFileLimitExceeded(instId, group.getName(), group.getMaximumFiles(), controlId));
                }
                else if (ex instanceof InvalidFileExtensionException)
                {
                    InvalidFileExtensionException ife = (InvalidFileExtensionException) ex;
                    result.addError(new AttachmentNotAllowedError(
                            ife.getFile().getFileName(), ife.getFile().getFileExtension(), group.getExtWhiteList()
                    ));
                }
                else
                {
                    result.addError(new ScreenDataError("Error setting attachment group \"" + group.getName() + "\" on \"" + instId + "\": " + ex.getMessage()));
                }
            }
        }
        // Returns whether the lists differ even when invalid files or an engine error stopped the
        // write; callers use it to decide on the total-size check.
        return change;
    }

    /**
     * Sets a signature uploadFile on an interview instance.
     *
     * @param inst          entity instance to set the signature on
     * @param interviewInst interview data holding the signature changes
     * @param result        result to add errors to
     * @return true if the signature has changed
     */
    private boolean setSignature(EntityInstance inst, InterviewEntityInstance interviewInst, TransactionResult result)
    {
        boolean change = false;
        try
        {
            // A delete request clears a stored signature first; a new signature is then compared
            // by identity with the stored one and stored if within the single-file limit, so a
            // request with both clears and then sets. An oversized new signature adds an error and
            // leaves whatever is stored after the delete step.
            if (interviewInst.isDeleteSignature() && inst.getSignature() != null)
            {
                inst.setSignature(null);
                change = true;
            }
            if (interviewInst.getNewSignature() != null && inst.getSignature() != interviewInst.getNewSignature())
            {
                if (interviewInst.getNewSignature().getData().length > (configProperties.getAttachmentMaxMBSingle() * 1024 * 1024))
                {
                    result.addError(new AttachmentExceedsLimitError(interviewInst.getNewSignature().getFileName(), null, configProperties.getAttachmentMaxMBSingle()));
                }
                else
                {
                    inst.setSignature(interviewInst.getNewSignature());
                    change = true;
                }
            }
        }
        catch (Exception ex)
        {
            hubLog.error("Error creating entity instance in policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage());
            result.addError(new ScreenDataError("Error setting signature on \"" + interviewInst.getIdentifier() + "\": " + ex.getMessage()));
        }
        return change;
    }

    /**
     * Path for working with a dynamic screens
     *
     * @return the result of setting the data
     */
    public TransactionResult setDynamicScreenData(InterviewScreen baselineScreen, InterviewUserData dataToSet, DataContractOptions contractOptions)
    {

        if (!session.hasActiveTransaction())
            throw new InterviewDataException("Can not set data. There is no active transaction");
        ScreenTemplate template = baselineScreen.getTemplate();
        //create instances
        TransactionResult result = new TransactionResult();
        // Collects, per instance, the event rules that fired in any think during this call; they
        // are evaluated again at the end so only events still true for the final data are
        // reported.
        HashMap<EntityInstance, HashSet<EventRule>> eventCollection = new HashMap<EntityInstance, HashSet<EventRule>>();
        boolean change = false;
        //wire up minimal inputs
        Attribute latAttr = template.getLatitudeAttribute();
        // Location values are read from the global instance in the data and written to the
        // session's global instance before the first control analysis.
        if (latAttr != null)
        {
            Object newVal = dataToSet.getGlobalInstance().getValue(latAttr.getName());
            change = setAttributeValue(session.getGlobalEntityInstance(), result, latAttr, newVal);
        }
        Attribute longAttr = template.getLongitudeAttribute();
        if (longAttr != null)
        {
            Object newVal = dataToSet.getGlobalInstance().getValue(longAttr.getName());
            change |= setAttributeValue(session.getGlobalEntityInstance(), result, longAttr, newVal);
        }

        ControlAnalysis ctrlInfo;
        HashSet<String> changedControls = new HashSet<String>(); // Will contain a control index followed by its context (prefix concatenated to instance name)

        // One think after a location change lets the first control analysis see rules that depend
        // on the location.
        if (change)
        {
            doThink(dataToSet, eventCollection, result);
        }

        int counter = 0;
        do
        {
            // Each pass rebuilds ControlAnalysis from the template against current session state,
            // because writes and thinks can add instances and change which controls exist, are
            // visible or are editable.
            ctrlInfo = new ControlAnalysis(this, template, baselineScreen.getContext().getEntityInstance(this));
            //find the relevant data and set it on the control instances
            change = false;
            //set checkboxes/radio collections and then everything else to allow the rules to ignore any unchecked choice tiles.
            for (ControlInfo info : ctrlInfo.getWhatIfInputs())
            {
                // Stopping at the first changed what-if input means each such input gets its own
                // think and a fresh analysis before the next one is applied.
                if (setControlData(info, dataToSet, result))
                {
                    change = true;
                    // Keys join the control index and the instance identifier with '%', so index 3
                    // in two different instances gives two distinct keys.
                    changedControls.add(info.getCtrl().getIndex() +"%" + info.getInstanceIdentifier().toString() );
                    //we break to recalculate the controls, in case there are any entity collects that generate more.
                    break;
                }
            }
            if (!change)
            {
                // Ordinary inputs are all applied in one pass, followed by a single think for the
                // whole batch.
                for (ControlInfo info : ctrlInfo.getInputs())
                {
                    if (setControlData(info, dataToSet, result))
                    {
                        change = true;
                        changedControls.add(info.getCtrl().getIndex() +"%" + info.getInstanceIdentifier().toString() );
                    }
                }
            }

            // Any error ends the call at once, skipping the read-only, mandatory and event checks;
            // the writes made so far remain in the caller's transaction.
            if (!result.isSuccess())
            {
                return result;
            }
            //re-run rules if data has changed.
            if (change)
            {
                doThink(dataToSet, eventCollection, result);
            }

            if (!result.isSuccess())
            {
                return result;
            }
        }
        while (change && (counter++ < MAX_LOOPS));
        if (counter >= MAX_LOOPS)
        {
            throw new ControlStateLoopException("Control state(s) on screen \"" + baselineScreen.getId() + "\" could not be stabilised within " + MAX_LOOPS + " iterations.");
        }

        boolean uploadsChanged = false;
        //add errors and warnings
        for (ControlInfo info : ctrlInfo.getAllCtrlInfo())
        {
            ControlTemplate ctrlTmpl = info.getCtrl();
            //verifying data for readonlies. An exception is thrown if the user has attempted to set their values
            if (!info.isEditable() && changedControls.contains(ctrlTmpl.getIndex() + "%" + info.getInstanceIdentifier().toString() ) )
            {
                if (ctrlTmpl instanceof ContainerControlTemplate)
                {
                    throw new InterviewDataException("Can not set data on a non-editable entity collect \"" + ((ContainerControlTemplate) ctrlTmpl).getRelationship() + "\" in instance \"" + info.getInstanceIdentifier().toString());
                }
                else if (ctrlTmpl instanceof RelationshipControlTemplate)
                {
                    throw new InterviewDataException("Can not set data on a non-editable relationship \"" + ((RelationshipControlTemplate) ctrlTmpl).getRelationship() + "\" in instance \"" + info.getInstanceIdentifier().toString());
                }
                else if (ctrlTmpl instanceof AttributeControlTemplate)
                {
                    throw new InterviewDataException("Can not set data on a non-editable attribute \"" + ((AttributeControlTemplate) ctrlTmpl).getAttribute() + "\" in instance \"" + info.getInstanceIdentifier());
                }
                else if (ctrlTmpl.getControlType() == ControlType.ATTACHMENT)
                {
                    throw new InterviewDataException("Can not set uploads on non-editable attachment \""
                            + ctrlTmpl.getControlProperty("upload-id", "")
                            + "\" in instance \"" + info.getInstanceIdentifier());
                }
                else if (ctrlTmpl.getControlType() == ControlType.SIGNATURE)
                {
                    throw new InterviewDataException("Can not set non-editable signature in instance \"" + info.getInstanceIdentifier());
                }
            }
            //missing inputs - JSON Entity Collects and inferred values are already covered so we check other mandatory controls
            if (!contractOptions.isIgnoreMandatory() && info.isMandatory())
            {
                if (ctrlTmpl instanceof AttributeControlTemplate)
                {
                    Attribute attr = ((AttributeControlTemplate) info.getCtrl()).getAttribute();
                    Object val = attr.getValue(info.getInstance());
                    if (val == null || val == Uncertain.INSTANCE
                            || (attr.getValueType() == AttributeType.TEXT && val.equals("")))
                    {
                        result.addError(new MissingValueError(attr, info.getInstanceIdentifier()));
                    }
                }
                else if (ctrlTmpl.getControlType() == ControlType.ATTACHMENT)
                {
                    List<UploadFile> files = info.getInstance().getUploads((String)
                            ctrlTmpl.getControlProperty("upload-id", null));
                    if (files == null || files.size() == 0)
                    {
                        result.addError(new MissingAttachmentError(info.getInstanceIdentifier(),
                                ctrlTmpl));
                    }
                }
                else if (ctrlTmpl.getControlType() == ControlType.SIGNATURE
                        && info.getInstance().getSignature() == null)
                {
                    result.addError(new SignatureBlankError(info.getInstanceIdentifier(),
                            ctrlTmpl));
                }
            }

            //flag changed uploads so the total size is rechecked afterwards
            if (ctrlTmpl.getControlType() == ControlType.ATTACHMENT)
            {
                // Only attachment controls that took data trigger the total-size check, which then
                // covers every upload in the session.
                if (changedControls.contains(ctrlTmpl.getIndex() + "%" + info.getInstanceIdentifier().toString()))
                {
                    uploadsChanged = true;
                }
            }
        }

        if (uploadsChanged)
        {
            checkTotalAttachSize(result);
        }

        // Unless events are ignored, each collected rule is evaluated against its instance again;
        // an event named "error" becomes RuleEventError, "warning" a RuleEventWarning, and any
        // other name a GenericRuleEvent. Rules are held in a set per instance, so one that fired
        // in several thinks is reported once.
        if (!contractOptions.isIgnoreEvents())
        {
            for (Map.Entry<EntityInstance, HashSet<EventRule>> entry : eventCollection.entrySet())
            {
                EntityInstance instance = entry.getKey();
                for (EventRule r : entry.getValue())
                {
                    if (r.evaluate(instance))
                    {
                        InferencingEvent event = new InferencingEvent(
                                instance.getSession(),
                                r.getEventName(),
                                r.getSubstitutedParameters(instance),
                                r, instance);
                        if ("error".equals(r.getEventName()))
                        {
                            result.addError(new RuleEventError(event));
                        }
                        else
                        {
                            if ("warning".equals(event.getName()))
                            {
                                result.addWarning(new RuleEventWarning(event));
                            }
                            else
                            {
                                result.addEvent(new GenericRuleEvent(event));
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks total attach size and sets error if needed
     * @param result result to add the error to
     */
    private void checkTotalAttachSize(TransactionResult result)
    {
        // Sums the bytes of every upload in every group of every instance and stops at the first
        // file that pushes the total over the limit, adding a single error. Example: a 20 MB limit
        // is 20,971,520 bytes; files of 15 MB and 6 MB exceed it at the second file. Signatures
        // are not counted.
        long bytes = 0;
        long fileAttachLimit = configProperties.getAttachmentMaxMBTotal() * 1024 * 1024;
        for (Entity ent : iRulebase.getRulebase().getEntities())
        {
            for (UploadGroup group : ent.getUploadGroups())
            {
                for (EntityInstance inst : ent.getEntityInstances(session))
                {
                    List<UploadFile> files = inst.getUploads(group);
                    if (files != null)
                    {
                        for (UploadFile f : files)
                        {
                            bytes += f.getData().length;
                            if (bytes > fileAttachLimit)
                            {
                                result.addError(new AttachmentsExceedLimitError(configProperties.getAttachmentMaxMBTotal()));
                                return;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Helper function to check if the entity could have values or instances inferred
     *
     * @param ent entity to check
     * @return true if instances may be inferred or loaded externally
     */
    private static boolean canBeInferred(Entity ent)
    {
        return ent.isInferred() || ent.canLoadExternally();
    }

    /**
     * Do the think/error/event capture/listener swap
     *
     * @param dataToSet      data being set
     * @param eventCollector collects the event rules fired per instance, may be null
     * @param result         result to add errors to
     */
    private void doThink(InterviewUserData dataToSet, HashMap<EntityInstance, HashSet<EventRule>> eventCollector, TransactionResult result)
    {
        //re-run rules
        try
        {
            // Only RuntimeExceptions are caught; one that is itself an interview Error is added as
            // it is, keeping its own type, and the rest of the method still runs after a failure.
            inferencingListener.clearAll();
            session.think();
        }
        catch (RuntimeException ex)
        {
            hubLog.error("Error during think of policy model " + iRulebase.getIdentifier() + " - " + ex.getMessage(), ex);
            if (ex instanceof RuleScriptException)
                result.addError(new RuleScriptError((RuleScriptException) ex));
            else if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
                result.addError((com.oracle.determinations.interview.engine.data.error.Error) ex);
            else
                result.addError(new ThinkError(ex.getMessage(), ex));
        }

        //Check value change errors
        for (AttributeValueResetEvent e : inferencingListener.getValueResetEvents())
        {
            InterviewEntityInstance interviewInst = dataToSet.findInstance(e.getAttribute().getEntity().getName(),
                    e.getInstance().getName());
            if (interviewInst != null
                    && interviewInst.getAttributeValues().containsKey(e.getAttribute().getName()))
            {

                //error, attempting to set data that has been reset
                Object newVal = interviewInst.getValue(e.getAttribute().getName());
                // A reset is reported only when the event's value equals the value supplied for
                // that attribute, with both null counting as equal; a reset whose value differs
                // from the submitted one passes silently.
                if (newVal == null && e.getValue() == null || (newVal != null && newVal.equals(e.getValue())))
                    result.addError(new AttributeValueResetError(e));
            }
        }
        if (eventCollector != null)
        {
            for (InferencingEvent event : inferencingListener.getInferencingEvents())
            {
                // Fired event rules are grouped by the instance they fired on; the cast relies on
                // every inferencing event's rule being an EventRule.
                HashSet<EventRule> eventRules = eventCollector.get(event.getEntityInstance());
                if (eventRules == null)
                {
                    eventRules = new HashSet<EventRule>();
                    eventCollector.put(event.getEntityInstance(), eventRules);
                }
                eventRules.add((EventRule) event.getRule());
            }
        }
    }

    /**
     * Attempts to wire up values into a collection
     * @param info      control to set the data on
     * @param dataToSet data being set
     * @param result    result to add errors to
     * @return true if data has changed
     */
    private boolean setControlData(ControlInfo info, InterviewUserData dataToSet, TransactionResult result)
    {
        // only editable controls take data
        if (!info.isEditable())
        {
            return false;
        }
        boolean change = false;
        ControlTemplate ctrl = info.getCtrl();
        EntityInstance instance = info.getInstance();
        InterviewEntityInstance interviewInst = dataToSet.findInstance(info.getInstanceIdentifier());

        if (interviewInst != null)
        {
            //entity collects
            if (ctrl.getControlType() == ControlType.ENTITY_COLLECT)
            {
                ContainerControlTemplate entCtrl = (ContainerControlTemplate) ctrl;
                Relationship rel = entCtrl.getRelationship();
                Boolean complete = dataToSet.isContainmentComplete(interviewInst.getIdentifier(),
                        rel.getTargetEntity().getName());
                // Children are touched only when the data states completeness for this collect;
                // without it the collect is treated as not described by the data.
                if (complete != null)
                { //if there is data relating to the child collection
                    List<InterviewEntityInstance> childInsts = interviewInst.getChildren(rel.getTargetEntity().getName());
                    //find instances that should be deleted, then attempt to delete. can do two passes to avoid side effects.
                    for (InterviewEntityInstance iInst : childInsts)
                    {
                        if (iInst.getStatus() == InterviewEntityInstance.STATUS_DELETE)
                        {
                            EntityInstance instToDelete = iInst.getIdentifier().findEntityInstance(this);
                            if (instToDelete != null)
                            {
                                deleteEntityInstance(instToDelete, info.getOwner().getScreenInst(), result);
                                change = true;
                            }
                        }
                    }
                    //then add ones that should be added and don't already exist.
                    for (InterviewEntityInstance iInst : childInsts)
                    {
                        // Because the deletion pass ran first, a request that deletes and creates
                        // the same name ends with a new instance, since the existence check here
                        // happens after the deletions.
                        if ((iInst.getStatus() & 2) > 0
                                && iInst.getIdentifier().findEntityInstance(this) == null)
                        { //can do this as we've attempted to delete anything that needs to go.
                            addEntityInstance(instance, rel.getTargetEntity(), iInst.getInstanceName(), result);
                            change = true;
                        }
                        else if (iInst.getStatus() == InterviewEntityInstance.STATUS_UPDATE)
                        { //make sure the instance still exists. Failure is internal error.
                            iInst.getIdentifier().getEntityInstance(this);
                        }
                    }

                    // A completeness flag that differs from the session is written and counts as a
                    // change, triggering another think and analysis.
                    if (instance.isContainmentComplete(rel.getTargetEntity()) != complete.booleanValue())
                    {
                        instance.markContainmentComplete(complete, rel.getTargetEntity());
                        change = true;
                    }
                }
            }
            else if (ctrl instanceof AttributeControlTemplate && interviewInst.hasAttributeValue(
                    ((AttributeControlTemplate) ctrl).getAttribute().getName()
            ))
            {
                // Attribute controls take data only when the submitted instance has a value for
                // that attribute; attributes absent from the data are left as they are.
                Attribute attr = ((AttributeControlTemplate) ctrl).getAttribute();
                Object newVal = interviewInst.getValue(attr.getName());
                change = setAttributeValue(instance, result, attr, newVal);
            }
            else if (ctrl instanceof RelationshipControlTemplate
                    && interviewInst.hasRelationship(
                    ((RelationshipControlTemplate) ctrl).getRelationship().getName()
            ))
            {
                Relationship rel = ((RelationshipControlTemplate) ctrl).getRelationship();
                List<String> newTargets = interviewInst.getTargets(rel.getName());
                change = setRelationship(instance, rel, newTargets, result);
            }
            else if (ctrl.getControlType() == ControlType.ATTACHMENT)
            {
                UploadGroup group = instance.getEntity().getUploadGroup(
                        (String) ctrl.getControlProperty("upload-id", null));
                if (group == null)
                { //error if the upload group name cannot be found
                    result.addError(new UnknownUploadGroupError(
                            (String) ctrl.getControlProperty("upload-id", null),
                            instance.getEntity().getName()));
                }
                else if (interviewInst.hasFiles(group.getName()))
                {
                    // The control id is rebuilt from the instance identifier and template so
                    // attachment errors can name the control that caused them.
                    String controlId = AttachmentInterviewControl.generateId(interviewInst.getIdentifier(), ctrl);
                    change = setAttachments(controlId, instance, group, interviewInst.getFiles(group.getName()), result);
                }
            }
            else if (ctrl.getControlType() == ControlType.SIGNATURE)
            {
                // Signature controls apply the submitted instance's whole delete-or-replace
                // signature request through setSignature.
                change = setSignature(instance, interviewInst, result);
            }
        }
        return change;
    }

    public void beginTransaction()
    {
        try
        {
            // Engine failures are rethrown as InterviewDataException with the cause kept; commit
            // and rollback below do the same.
            session.beginTransaction();
        }
        catch (Exception ex)
        {
            throw new InterviewDataException("Error beginning transaction: " + ex.getMessage(), ex);
        }
    }

    public boolean hasActiveTransaction()
    {
        return session.hasActiveTransaction();
    }

    public void commitTransaction()
    {
        try
        {
            // OnCommitEvent fires only after the engine commit succeeds; an exception from a
            // handler is still reported as a commit error even though the engine commit has
            // already happened.
            session.commitTransaction();
            EventUtils.fireEvent(this, new OnCommitEvent(this));
        }
        catch (Exception ex)
        {
            throw new InterviewDataException("Error committing transaction: " + ex.getMessage(), ex);
        }
    }

    public void rollbackTransaction()
    {
        try
        {
            session.rollbackTransaction();
            //reset any outbound relevance data that might have been generated
            relevanceData = null;
            EventUtils.fireEvent(this, new OnRollbackEvent(this));
        }
        catch (Exception ex)
        {
            throw new InterviewDataException("Error rolling back transaction: " + ex.getMessage(), ex);
        }
    }

    public void clearAllEngineEvents()
    {
        // Empties the same lists that the getEngine* methods return; each think path here also
        // clears them before running.
        inferencingListener.clearAll();
    }

    public List<com.oracle.determinations.interview.engine.data.error.Error> getEngineErrors()
    {
        // Returns the listener's current errors, which describe the latest think, or nothing after
        // clearAllEngineEvents.
        return inferencingListener.getErrors();
    }

    public List<Warning> getEngineWarnings()
    {
        return inferencingListener.getWarnings();
    }

    public List<RuleEvent> getEngineEvents()
    {
        return inferencingListener.getEvents();
    }
}
