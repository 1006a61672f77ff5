/*
 * Runs one step of an interview over SOAP. Each request supplies a goal state and then either
 * nothing, submitted screen data, or raw update-data tables. With neither, the current screen is
 * re-rendered. With screen data, the values are validated, submitted to the session and checked,
 * and then the code either moves to the next goal, returns submit data, or re-renders the same
 * goal with errors and warnings. With update-data tables, which are allowed only on a submit
 * screen with an output mapping, the data is applied as a transaction before moving on. All paths
 * share the request context: its session, visited-screen set and instance mapping.
 */
package com.oracle.determinations.server.services.interview.v12_2_2;

import com.oracle.determinations.connector.core.data.Attachment;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.InvalidValueChangeWarning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextSubmitScreenEvent;
import com.oracle.determinations.server.interview.LocalisedWarning;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ScreenData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2_1.xml.InterviewParser1221;
import com.oracle.determinations.server.services.interview.v12_2_2.xml.InterviewWriter1222;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.List;
import java.util.Map;

public final class InvestigateAction1222 extends AbstractInterviewAction{
	
	/** Static name of this action. */
	public static final String NAME = "Investigate";

	/** Standard constructor. See {@link NativeAction#NativeAction}. */
	public InvestigateAction1222(NativeService parent) {
		// The superclass is also given the element name "investigate".
		super(parent, NAME, getAction(parent), "investigate");
	}

	/**
	 * Return the SOAP action for this command.
	 */
	public static String getAction(NativeService parent) {
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}

	@Override
	protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
		
        XMLWalker xr = request.getPayload();
        InterviewSession session = context.getInterviewSession();
        xr.enterRequiredElement(getRequestElement());
        InterviewGoal goal = null;
        ScreenData screenData = null;
        InputData inputData = null;
        // Any parse failure is reported as a client fault, and an existing SoapClientException is
        // rethrown unchanged rather than wrapped again.
        try{
            goal = InterviewParser1221.parseGoal(xr, context.getInterviewSession());
            screenData = InterviewParser1221.parseScreenData(xr, context.getInterviewSession().getRulebase().getRulebase().getTimeZone());
        	// Update-data values are read in the rulebase time zone, the same zone used for the
        	// screen data above.
        	inputData = DataParser.parseTables(xr, "update-data", context.getRulebaseTimeZone());
        }catch(Exception ex){
        	if(ex instanceof SoapClientException){
        		throw (SoapClientException)ex;
        	}else{
        		throw new SoapClientException(ex.getMessage(),ex);
        	}
        	
        }

        // The request element is left only after all three parts have parsed successfully.
        xr.leaveElement();
        
        // When this is null, a submit screen is handled like any other screen, and raw data
        // updates are rejected.
        final AdapterMapping outputMapping = context.getOutputMapping();
        
        
        if(goal == null){
        	throw new InvalidRequestException("no goal state specified");
        }
        

        
        // A request may carry a screen or update data, or neither, but never both.
        if(screenData != null && inputData != null){
        	throw new InvalidRequestException("The request can not specify both a screen and input data");
        }
        
        // With no data, the current goal's screen is rendered again with no transaction result.
        if(screenData == null && inputData == null){
            InterviewScreen currentScreen = goal.getScreen();
            InstrumentationUtils.log(context, this, new InterviewContextRenderScreenEvent(currentScreen));
            return writeScreenResponse(goal,null);
        }

        if(screenData != null){

    		final InterviewScreen curScreen = goal.getScreen();
    		// The submitted screen must be the one the goal currently shows. For example, data for
    		// screen "a" posted against a goal whose screen is "b" is rejected before anything is
    		// mapped.
    		if(!curScreen.getId().equals(screenData.getScreenId())){
    			throw new InvalidRequestException("Provided screen '" +screenData.getScreenId() +"' does not match screen specified by goal state '" + goal.getGoalState() + "' ("+curScreen.getId()+")");
    		}

    		InstrumentationUtils.log(context, this, new InterviewContextSubmitScreenEvent(curScreen)); 
    		screenData.mapData(curScreen,false);		

    		//validate the values picked from dynamically filtered lists
    		final TransactionResult result = new TransactionResult();
			for(ListOptionFilter f:curScreen.getDynamicOptionFilters()){
				boolean invalid=false;
				// An empty parent requires an empty child. A parent value found in the parent enum
				// requires the filter to accept the child. A parent value not in the enum adds no
				// error.
				if(f.getParentControl().getValue() == null){
					invalid = (f.getChildControl().getValue() != null);
				}else{
					if(f.getParentEnum().containsValue(f.getParentControl().getValue())){
						invalid = (!f.isChildCtrlValid());
					}
				}
				
				if(invalid){
					result.addError(new AttributeValidationError("Invalid value",f.getChildControl().getAttribute(),RuleSessionUtils.getSubstitutionContext(f.getChildControl()),f.getChildControl().getValue()));
				}
				
			}
    		
    		curScreen.evaluateClientStateRules();
        	// The screen is submitted only if no filter error was found, and the session's errors
        	// and warnings are then merged into the same result.
        	if(result.isSuccess()){
    			TransactionResult submitResult = session.submit(curScreen);
    			result.copyAllFrom(submitResult);
        	}
        	
        	// The screen counts as visited on success even if warnings remain and the user stays
        	// on it.
        	if(result.isSuccess()){
        		context.getVisitedScreens().add(curScreen.getId());
        	}
    		
    		// The interview advances only when there are no errors and no warnings, so warnings
    		// alone keep the client on the same goal.
    		if(result.getErrors().size() == 0 && result.getWarnings().size() == 0){
    			
    			// A submit screen with an output mapping returns the submit data instead of a next
    			// screen, and the instance mapping is synced only after that data is written.
    			if (curScreen.getScreenAction() == ScreenAction.SUBMIT && outputMapping != null){
    				XMLStringBufferWriter response = this.writeSubmitDataResponse(goal);
    				context.syncInstanceMapping();
    				return response;
    			}
    			
    			InterviewGoal nextGoal = session.next(goal);
    			InstrumentationUtils.log(context, this, new InterviewContextRenderScreenEvent(nextGoal.getScreen()));
    			return writeScreenResponse(nextGoal,null);
    		}else{
    			// The goal is rebuilt from its own state so a fresh screen can be shown. The
    			// submitted data is then mapped onto that screen so the client sees what it sent,
    			// together with the errors.
    			InterviewGoal nextGoal = InterviewGoal.getGoalFromState(session, goal.getGoalState());
    			final InterviewScreen nextScreen = nextGoal.getScreen();
    			screenData.mapData(nextScreen,true);	
    			
    			//update the controls so the client can use the current valid values
    			nextScreen.evaluateClientStateRules();

    			final TransactionResultData resultData = new TransactionResultData(nextScreen,result,context);
            	
    			// For each invalid-value-change warning, the control named by its key is reset to
    			// the warning's current value, so the response shows the value actually kept.
    			for(Map.Entry<String,List<LocalisedWarning>> entry:resultData.getWarningsByControl().entrySet()){
					for(LocalisedWarning w:entry.getValue()){
						if(w.getWarning() instanceof InvalidValueChangeWarning){
							String ctrlId = entry.getKey();
							InvalidValueChangeWarning changeWarning = (InvalidValueChangeWarning)w.getWarning();
							Object currentVal = changeWarning.getCurrentValue();
							InputInterviewControl ctrl = (InputInterviewControl)nextScreen.findControl(ctrlId);	
							
							ctrl.setValue(currentVal);					
						}
					}
				}
    			
    			// The rebuilt goal is written, so the client stays on the same goal state.
    			return writeScreenResponse(nextGoal,resultData);
    		}
    		
    		
        }else{
        	final InterviewScreen curScreen = goal.getScreen();
        	// Raw data can only be applied on a submit screen when an output mapping exists. In
        	// every other case the request is rejected.
        	if (curScreen.getScreenAction() == ScreenAction.SUBMIT && outputMapping != null){        		
            	try{
            		// The input tables are turned into a session transaction through the output
            		// mapping and the context's instance mapping.
            		InterviewUserData transaction = InputDataMapper.createTransaction(inputData, outputMapping, context.getInstanceMapping(), context.getInterviewRulebase().getRulebase());
            		
            		TransactionResult result = context.getInterviewSession().submit(transaction);        		
            		// A failed transaction becomes a client fault whose detail lists the session
            		// errors, and nothing is written to the response.
            		if (!result.isSuccess()){
                        XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The following error(s) occurred when attempting update the session with the provided data.", service.getNamspacePrefix(), result.getErrors());
                        throw new CustomSoapFaultException("SOAP-ENV:Client", "Update data error", xwDetail);
                    }
            		// The instance mapping is synced and aliased from the input data before the
            		// interview moves to the next goal.
            		context.syncInstanceMapping();

            		context.getInstanceMapping().addAliases(inputData, outputMapping);
            		InterviewGoal nextGoal = session.next(goal);
            		TransactionResultData resultData = new TransactionResultData(nextGoal.getScreen(),result,context);
            		return writeScreenResponse(nextGoal,resultData);
                }catch(DataParserException|InvalidDataException e){
                	throw new InvalidInputDataException(e);
                }
        	}else{
        		throw new InvalidRequestException("Data updates are not allowed at this stage of the interview");
        	}
        		
        }
		
	}
	

	
    /**
     * Write out the response for clientState and current screen data request.
     * @param goal the current goal
     * @param resultData the transaction result data, may be null
     * @return the resulting SOAP response writer
     */
    private XMLStringBufferWriter writeScreenResponse(InterviewGoal goal,TransactionResultData resultData) {
    	try {
			final InterviewScreen screen = goal.getScreen();

			//a stop screen being returned is considered visited
			if(screen.getScreenAction() == ScreenAction.STOP){
				context.getVisitedScreens().add(screen.getId());
			}
			
			final NavigationData navData = NavigationData.generate(goal, context.getVisitedScreens());
	        final XMLStringBufferWriter xw = service.createResponseWriter();
	        xw.openElement(getResponseElement());
	        InterviewWriter1222.writeGoal(xw, goal);
	        InterviewWriter1222.writeScreen(xw, screen, navData, resultData);
	        xw.closeElement(getResponseElement());

	        return xw;
		} catch (Exception ex) {
			// Any failure while building the screen or writing the XML becomes a server fault.
			throw new SoapServerException("Error writing next interview screen: "+ex.getMessage(),ex);
		}
    }
    
	
    /**
     * Builds the response for a completed submit screen. It holds the goal, then a submit-data
     * block with the output tables, the attachments without an owner instance, and the audit
     * reports, each written under the connector prefix. The attachments combine the screen's
     * generated submit files with the signature of every entity instance that has one.
     */
    private XMLStringBufferWriter writeSubmitDataResponse(InterviewGoal goal) {
    	try{
	    	final XMLStringBufferWriter xw = service.createResponseWriter();
	    	// The service prefix is saved so it can be restored after each connector-namespace
	    	// section and before each closing tag.
	    	final String servicePrefix = xw.getCurrentPrefix();
	    	xw.openElement(getResponseElement());
	    	InterviewWriter1222.writeGoal(xw, goal);
	    	xw.openElement("submit-data");
	    	List<InterviewAttachment> attachments = context.getInterviewSession().generateScreenSubmitFiles(goal.getScreen());
	    	for(Entity ent:context.getInterviewRulebase().getRulebase().getEntities()){
	    		for(EntityInstance inst:ent.getEntityInstances(context.getInterviewSession().getRuleSession())){
	    			// Every instance of every entity in the rulebase is checked, and each one with
	    			// a signature adds one attachment built from the signature's file name and
	    			// data.
	    			if(inst.getSignature() != null){
	    				attachments.add(new InterviewAttachment(inst.getSignature().getFileName(),inst.getSignature().getData()));
	    			}
	    		}
	    	}
	    	
	    	xw.openElement("tables");
	    		xw.setCurrentPrefix(((AbstractInterviewService)service).getWSCNSPrefix());
		    	// The full attachment list, signatures included, is passed to the table writer.
		    	DataWriter122.writeSubmitTables(xw, context.getOutputMapping(),context.getInterviewSession().getRuleSession(),context.getInstanceMapping(),attachments);
	    		xw.setCurrentPrefix(servicePrefix);
	    	xw.closeElement("tables");
	    	
	    	xw.openElement("attachments");
	    		xw.setCurrentPrefix(((AbstractInterviewService)service).getWSCNSPrefix());
		    	for(InterviewAttachment att:attachments){
		    		// Attachments that carry an owner instance identifier are left out of this
		    		// section; they were already handed to the table writer above.
		    		if(att.getOwnerInstanceIdentifier() == null){
		    			DataWriter122.writeAttachment(xw, new Attachment(att));
		    		}

		    	}
	    		xw.setCurrentPrefix(servicePrefix);
	    	xw.closeElement("attachments");
	    	
	    	xw.openElement("audit-reports");
		    	xw.setCurrentPrefix(((AbstractInterviewService)service).getWSCNSPrefix());
		    	AuditReportWriter1221.writeAuditReports(xw, context.getMapping().getAuditAttrs(), context.getInterviewSession().getRuleSession());
	    		xw.setCurrentPrefix(servicePrefix);
	    	xw.closeElement("audit-reports");
	    	// The instance mapping is synced after the tables and attachments have been written
	    	// from it.
	    	context.syncInstanceMapping();
	    	
	    	xw.closeElement("submit-data");
	        xw.closeElement(getResponseElement());

	        return xw;
    	}catch(Exception ex){
    		throw new SoapServerException("Error writing next interview screen: "+ex.getMessage(),ex);
    	}
    }


    
	@Override
	protected boolean requiresContext() {
		return true;
	}

	@Override
	protected boolean updatesSession() {
		return true;
	}
	
	
}
