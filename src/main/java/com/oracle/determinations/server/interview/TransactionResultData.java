/*
 * Sorts a transaction result's errors and warnings into those tied to a control on the given
 * screen, grouped by control id, and those tied to no control, localising each through the
 * interview context. The constructor copies the result's lists into working lists. mapControlInfo
 * walks the controls and nested containers and removes each matched item from those lists.
 * Whatever is left becomes the non-control lists.
 */
package com.oracle.determinations.server.interview;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.server.services.interview.InterviewContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionResultData{

  /**
   * Keyed by control id; a key appears only once an error relates to that control, so ids without
   * errors are absent rather than mapped to an empty list.
   */
  private HashMap<String,List<LocalisedError>> errorsByControl = new HashMap<String,List<LocalisedError>>();
  private ArrayList<LocalisedError> nonControlErrors;
  private HashMap<String,List<LocalisedWarning>> warningsByControl = new HashMap<String,List<LocalisedWarning>>();
  private ArrayList<LocalisedWarning> nonControlWarnings;

  public TransactionResultData( InterviewScreen screen, TransactionResult result, InterviewContext context ){

    // Working copies, so removals made by mapControlInfo leave the result's own lists untouched.
    ArrayList<Error> unprocessedErrors = new ArrayList<Error>( result.getErrors() );
    ArrayList<Warning> unprocessedWarnings = new ArrayList<Warning>( result.getWarnings() );

    // Must run before the non-control lists are built, since it strips the control-related items
    // out of the working lists.
    mapControlInfo( screen, context, unprocessedErrors, unprocessedWarnings );

    nonControlErrors = new ArrayList<LocalisedError>( unprocessedErrors.size() );
    for( Object e : unprocessedErrors ){
      nonControlErrors.add( context.localise( (Error) e ) );
    }

    nonControlWarnings = new ArrayList<LocalisedWarning>( unprocessedWarnings.size() );
    for( Object w : unprocessedWarnings ){
      nonControlWarnings.add( context.localise( (Warning)w ) );
    }

  }

  /**
   * Siblings share one snapshot, so an error related to sibling controls A and B is added under
   * both ids. A nested container snapshots only what its parent's pass left, so an error related
   * to container C and its child D is listed under C only.
   */
  private void mapControlInfo( 
    InterviewControlContainer container,
    InterviewContext context,
    ArrayList<Error> unprocessedErrors, 
    ArrayList<Warning> unprocessedWarnings
  ){

    // Iterating over copies lets the loops remove from the shared working lists without a
    // ConcurrentModificationException.
    List<Error> errors = new ArrayList<Error>(unprocessedErrors);
    List<Warning> warnings = new ArrayList<Warning>(unprocessedWarnings);

    for( InterviewControl ctrl : container.getControls() ){

      for( Error e : errors ){
        if( e.isRelated(ctrl) ){
          List<LocalisedError> ctrlErrors = errorsByControl.get(ctrl.getId());
          if( ctrlErrors == null ){
            ctrlErrors = new ArrayList<LocalisedError>();
            errorsByControl.put( ctrl.getId(), ctrlErrors );
          }
          ctrlErrors.add( context.localise( e ) );
          // Keeps the item out of the non-control list; remove drops only the first equal element,
          // so equal duplicates are matched and removed one at a time.
          unprocessedErrors.remove( e );
        }
      }

      for( Warning w : warnings ){
        if( w.isRelated(ctrl) ){
          List<LocalisedWarning> ctrlWarnings = warningsByControl.get(ctrl.getId());
          if( ctrlWarnings == null ){
            ctrlWarnings = new ArrayList<LocalisedWarning>();
            warningsByControl.put( ctrl.getId(), ctrlWarnings );
          }
          ctrlWarnings.add( context.localise( w ) );
          unprocessedWarnings.remove( w );
        }
      }

      if( ctrl instanceof InterviewControlContainer ){
        mapControlInfo( 
          (InterviewControlContainer) ctrl, 
          context, 
          unprocessedErrors, 
          unprocessedWarnings
        );
      }

    }

  }

  /**
   * Returns the stored list, or null when no error was related to that id.
   */
  public List<LocalisedError> getControlErrors( String ctrlId ){
    return errorsByControl.get(ctrlId);
  }

  public Map<String,List<LocalisedError>> getErrorsByControl(){
    return Collections.unmodifiableMap(errorsByControl);
  }

  public List<LocalisedError> getNonControlErrors(){
    return Collections.unmodifiableList(nonControlErrors);
  }

  public List<LocalisedWarning> getControlWarnings( String ctrlId ){
    return warningsByControl.get(ctrlId);
  }

  public Map<String,List<LocalisedWarning>> getWarningsByControl(){
    return Collections.unmodifiableMap(warningsByControl);
  }

  public List<LocalisedWarning> getNonControlWarnings(){
    return Collections.unmodifiableList(nonControlWarnings);
  }

}
