package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.util.BeanUtils;

import javax.xml.stream.XMLStreamException;

/**
 * The InterviewRuntime provides static access to the interview runtime
 * functionality: starting and resuming interviews, regenerating submit data
 * and registering interview event listeners.
 */
public class InterviewRuntime {

	/**
	 * Starts a new interview session given the supplied policy model identifier 
	 * and model data.
	 * 
	 * @param policyModelId the policy model identifier for the interview
	 * @param policyModelData the policy model data to use with the interview
	 * @return  the interview session context for the new interview session
	 */
	public static InterviewSession startInterview (String policyModelId, byte[] policyModelData) {
		InterviewSession session = MobileApplicationContext.INSTANCE.startInterview(policyModelId, policyModelData);
		// Must run after the session is started, because it reads the current session from the
		// application context to choose the page.
		initialiseInterview();
		return session;
	}

	/**
	 * Starts a new interview session given the supplied policy model identifier, 
	 * model data and seed data.
	 * 
	 * @param policyModelId the policy model identifier for the interview
	 * @param policyModelData the model data to use with the interview
	 * @param seedData the seed data to use as input into the interview
	 * @return the interview session context for the new interview session
	 * @throws SessionDataImportException if there were problems loading the seed data
	 */
	public static InterviewSession startInterview (String policyModelId, byte[] policyModelData, String seedData) throws SessionDataImportException, XMLStreamException {

		InterviewSession session = MobileApplicationContext.INSTANCE.startInterview(policyModelId, policyModelData, seedData);
		// Same page initialisation as for an interview started without seed data.
		initialiseInterview();
		return session;
	}

	/**
	 * Resumes an existing interview session given the supplied policy model identifier,
	 * model data and the interview snapshot to resume from.
	 * 
	 * @param policyModelId the policy model identifier for the interview
	 * @param policyModelData the model data for the interview
	 * @param interviewSnapshot the interview snapshot to resume from
	 * @return the interview session context for the resumed interview session
	 */
	public static InterviewSession resumeInterview (String policyModelId, byte[] policyModelData, byte[] interviewSnapshot) {

		InterviewSession session = MobileApplicationContext.INSTANCE.resumeInterview(policyModelId, policyModelData, interviewSnapshot);
		initialiseInterview();
		// Resumed sessions get the same page initialisation as new ones.
		return session;
	}

	/**
	 * Resumes an existing interview session given the supplied policy model identifier,
	 * model data and the interview snapshot to resume from.
	 * 
	 * @param policyModelId the policy model identifier for the interview
	 * @param policyModelData the model data for the interview
	 * @param interviewSnapshot the interview snapshot to resume from
	 * @param seedData the interview seed data to also use for this interview
	 * @return the interview session context for the resumed interview session
	 * @throws SessionDataImportException if there were problems loading the seed data
	 */
	public static InterviewSession resumeInterview (String policyModelId, byte[] policyModelData, byte[] interviewSnapshot, String seedData) throws SessionDataImportException, XMLStreamException {

		InterviewSession session = MobileApplicationContext.INSTANCE.resumeInterview(policyModelId, policyModelData, interviewSnapshot, seedData);
		initialiseInterview();
		return session;
	}

	/**
	 * Restores an interview session without a user interface given the supplied
	 * policy model identifier, model data and interview snapshot, and returns the
	 * regenerated submit data.
	 *
	 * @param policyModelId the policy model identifier for the interview
	 * @param policyModelData In memory version of the policy model
	 * @param interviewSnapshot Interview snapshot containing the in progress assessment
	 * @return the serialized session data that would be submitted
	 */
	public static String regenerateInterviewSubmitData (String policyModelId, byte[] policyModelData, byte[] interviewSnapshot) throws SessionDataImportException, XMLStreamException {
		
		// temporarily restore the interview session
		InterviewSession session = MobileApplicationContext.INSTANCE.headlessRestoreSession(policyModelId, policyModelData, interviewSnapshot);
		
		// regenerate the submit data
		return session.exportData(true, true);
	}

	/**
	 * Registers a interview event listener to receive notification of changes
	 * in the interview state.
	 * 
	 * @param listener the interview event listener to register
	 */
	public static void registerMobileInterviewEventListener (InterviewEventListener listener) {
		// Listeners go onto the single shared application context, not onto one session.
		MobileApplicationContext appContext = MobileApplicationContext.INSTANCE;
		appContext.addInterviewEventListener(listener);
	}

	/**
	 * Deregisters the given interview event listener from receiving notification 
	 * of changes in the interview state.
	 * 
	 * @param listener the interview event listener to deregister
	 */
	public static void deregisterMobileInterviewEventListener (InterviewEventListener listener) {
		MobileApplicationContext appContext = MobileApplicationContext.INSTANCE;
		appContext.removeInterviewEventListener(listener);
	}

  private static void initialiseInterview() {
    // A session that does not use the JSON interview gets the august2016 page. The
    // application-scope flag is set to match in both branches so that the views agree.
    boolean august2016Interview = !MobileApplicationContext.INSTANCE.getSessionContext().getInterviewSession().useJSONInterview();
    
    if (august2016Interview) {
      BeanUtils.getAugust2016InterviewPage().init();
      BeanUtils.setVal("#{applicationScope.august2016InterviewMode}", true);
    }
    else {
      BeanUtils.getInterviewPage().init();
      BeanUtils.setVal("#{applicationScope.august2016InterviewMode}", false);
    }
  }
}
