package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewProgress;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.ScreenService;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowError;
import com.oracle.determinations.interview.engine.screenflow.procedural.local.FlowStateImplementation;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Connection;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Decision;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Flow;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Node;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.NodeType;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Screen;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.SubFlow;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LocalSessionScreenService;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * <p>Concrete implementation of {@link InterviewGoal} for a procedural goal, that is a Flow.</p>
 *
 * <p>A <code>ProceduralGoal</code> serialises to goal states of these forms:</p>
 * <ol>
 *  <li><code>Procedural~flow123~complete</code></li>
 *  <li><code>Procedural~flow123{entity1~instance1~process}</code></li>
 *  <li><code>Procedural~flow123{entity1~instance1~complete;entity1~instance2~process;entity1~instance3~pending}</code></li>
 * </ol>
 * <ol>
 *  <li>Is the state of a complete procedural goal</li>
 *  <li>One context is being processed</li>
 *  <li>Multiple contexts, one is being processed</li>
 * </ol>
 *
 */
public final class ProceduralGoal implements InterviewGoal
{    
    /**
     * <p>Goal type identifier for procedural goals</p>
     */
    public static final String TYPE = "Procedural";
    
    /**
     * <p>Separates subgoals in the goal state</p>
     */
    public static final String GOAL_SEPERATOR = "&";
    
    /**
     * <p>Separates contexts in the goal state</p>
     */
    public static final String CONTEXT_SEPERATOR = ";";
    
    /**
     * <p>Goal state contexts starting delimiter</p>
     */
    public static final String CONTEXTS_START = "{";
    
    /**
     * <p>Goal state contexts ending delimiter</p>
     */
    public static final String CONTEXTS_END = "}";    
    
    /**
     * <p>Specific part of the goal state that represents that a context has all been processed and is complete</p>
     */
    private static final String STATUS_COMPLETE = "complete";
    
    /**
     * <p>Specific part of the goal state that represents that a context has not been processed, this is the initial state</p>
     */
    private static final String STATUS_PENDING = "pending";
    
    /**
     * <p>Array of contexts being processed</p>
     */
    private ArrayList contexts = new ArrayList();
    
    /**
     * <p>Processed contexts</p>
     */
    private HashMap processed = new HashMap();
    
    /**
     * <p>The current context being processed</p>
     */
    private InterviewInstanceIdentifier currentContext;
    
    /**
     * <p>Encoded state for the execution of the current context</p>
     */
    private String flowState = "";
    
    /**
     * <p>The Flow that this <code>ProceduralGoal</code> is processing</p>
     */
    private Flow flow;
    
    /**
     * <p>True when all contexts have been processed</p>
     */
    private boolean isKnown = false;
    
    /**
     * <p>SubGoal of the <code>ProceduralGoal</code></p>
     */
    private ProceduralGoal subGoal = null;
    
    /**
     * <p>The session of this goal</p>
     */
    private InterviewSession iSession;
    
    /**
     * <p>A stack of goals that is maintained (only needs to be maintained by a parent) for
     * determining the goal that later, when processing an END in the flow will 'complete'</p>
     */
    private Stack goalStack = new Stack();
    
    /**
     * <p>Cached Screen Service for the session</p>
     */
    private ScreenService screenService;
    

    /**
     * <p>Creates a new ProceduralGoal</p>
     * 
     * <p>Validates that the type of the given entity instance is the same as the flow entity
     *
     * @param iSession session
     * @param context starting context (always the first element in the contexts list)
     * @param flow the flow being investigated by the goal
     */
    public ProceduralGoal(InterviewSession iSession, InterviewInstanceIdentifier context, Flow flow)
    {
        //make sure the context is of correct type
        if(context.isEntity( flow.getEntity() ) == false)
        {
            // The entity is checked before any field is set, so a mismatched context leaves no
            // partly built goal.
            throw(new IllegalArgumentException("Flow entity mismatch. Expected '"+flow.getEntity()+"' but was '" + context.getEntityId() +
                    "'."));
        }
        
        // The starting context heads the list, and getEntityInstanceIdentifier returns it from
        // there.
        contexts.add(context);
        currentContext = context;
        this.flow = flow;
        this.iSession = iSession;
        screenService = iSession.getScreenService();
    }
    
    /**
     * <p>Creates a new ProceduralGoal</p>
     * 
     * <p>Validates that the type of the given entity instances is the same as the flow entity
     * 
     * <p>This should only be called for a sub-goal of another procedural goal.</p>
     *
     * @param iSession
     * @param contexts list of EntityInstances
     * @param flow the flow being investigated by the goal
     */
    ProceduralGoal(InterviewSession iSession, ArrayList contexts, Flow flow)
    {
        // make sure they are of correct type 
        Iterator objIter = contexts.iterator();
        // Every element must be an InterviewInstanceIdentifier of the flow's entity. The
        // first mismatch throws before any field is assigned.
        while(objIter.hasNext())
        {
            Object obj = objIter.next();
            InterviewInstanceIdentifier ctx = (InterviewInstanceIdentifier)obj;
            if(ctx.isEntity( flow.getEntity() ) == false)
            {
                throw(new IllegalArgumentException("Flow entity mismatch. Expected '"+flow.getEntity()+"' but was '" + ctx.getEntityId() +
                        "'."));
            }
        }
        
        // The caller's list is stored by reference, not copied, so later changes to it by the
        // caller show up in this goal.
        this.contexts = contexts;
        this.iSession = iSession;
        this.flow = flow;
        // Processing starts at the head of the list. An empty list throws
        // IndexOutOfBoundsException here, which is why processNextState only builds a sub goal
        // when it has at least one context.
        currentContext = (InterviewInstanceIdentifier)contexts.get(0);
        
        screenService = iSession.getScreenService();
    }    

    /**
     * <p>Instantiates a Procedural Goal from a String</p>
     * 
     * @param iSession
     * @param goalState
     */
    ProceduralGoal(InterviewSession iSession, String goalState)
    {
        this.iSession = iSession;
        screenService = iSession.getScreenService();
                
        /**
         * <ol>
         *  <li>Procedural~flow123{entity1~instance1~process}</li>
         *  <li>Procedural~flow123{entity1~instance1~complete;entity1~instance2~process;entity1~instance3~pending}</li>
         * </ol>
         */
        String thisGoalState = goalState;
        // Only the text before the first "&" belongs to this goal. For
        // "Procedural~f1{e~i~complete}&Procedural~f2{e~j~s}" this goal parses
        // "Procedural~f1{e~i~complete}". The rest is parsed below as the sub goal through the goal
        // service, and it must be a procedural state or the cast fails. An "&" at position 0 is
        // not treated as a separator.
        int idx = thisGoalState.indexOf(GOAL_SEPERATOR);
        if(idx > 0)
        {
            thisGoalState = thisGoalState.substring(0, idx);
        }
        
        int contextsIdx = thisGoalState.indexOf(CONTEXTS_START);
        
        // The header is the text before "{", or the whole state when there is no contexts block.
        String headerStr = (contextsIdx > -1) ? thisGoalState.substring(0, contextsIdx) : thisGoalState;
        String[] header = StringUtils.split(headerStr, "~");        
        // The header must be TYPE~flowId or TYPE~flowId~status.
        if( (header.length < 2) || (header.length > 3) )
        {
            throw(new InvalidGoalStateException("Invalid goal state: " + thisGoalState));
        }
        
        if( !(header[0].equals(TYPE)) )
        {
            throw(new InvalidGoalStateException("Goal state does not represent a flow goal"));
        }    
        
        // The flow id must exist in the session's rulebase.
        flow = iSession.getRulebase().getFlow(header[1]);
        if(flow == null)
        {
            throw(new InvalidGoalStateException("Rulebase does not contain flow: " + header[1]));
        }
        
        // A state without a contexts block cannot be resumed. A "complete" header gets its own
        // message, so a finished goal can never be rebuilt from its state.
        if(contextsIdx < 0)
        {
            if( (header.length == 3) && (STATUS_COMPLETE.equals(header[2])) )
            {
                throw(new InvalidGoalStateException("Invalid goal state - a completed flow cannot be further investigated"));
            }
            throw(new InvalidGoalStateException("Invalid goal state: " + header[1]));
        }        
        
        //proc with the context stuff
        
        //need to remove the left and right braces
        if(thisGoalState.charAt(thisGoalState.length() - 1) != CONTEXTS_END.charAt(0))
        {
            throw(new InvalidGoalStateException("Missing context end " + thisGoalState));
        }
        
        // Strips both braces. "Procedural~f1{a~b~complete}" gives "a~b~complete". The closing
        // brace is checked on this goal's part only, after any sub goal state has been cut off.
        String ctxString = thisGoalState.substring(contextsIdx + 1, thisGoalState.length() - 1);
        
        
        // Each context is "entity~instance" with an optional third status piece, and contexts are
        // separated by ";".
        String[] contextlets = StringUtils.split(ctxString, CONTEXT_SEPERATOR);
        
        for(int ctxIdx = 0; ctxIdx < contextlets.length; ctxIdx++)
        {
            String str = contextlets[ctxIdx];
            String[] peices = StringUtils.split(str, "~");
            // One malformed context rejects the whole state.
            if(peices.length < 2)
            {
                throw(new InvalidGoalStateException("Invalid goal state: " + thisGoalState));
            }
            
            InterviewInstanceIdentifier ctx = new InterviewInstanceIdentifier(peices[0], peices[1]);
            contexts.add(ctx);
            
            // A context with only two pieces is left pending. "complete" marks it processed. Any
            // other third piece is taken as the encoded flow state of the context in progress, and
            // if several contexts carry one, the last wins.
            if(peices.length == 3)
            {
                if(STATUS_COMPLETE.equals(peices[2]))
                {
                    //goal is completed for this context
                    processed.put(ctx, ctx);
                }
                else if(STATUS_PENDING.equals(peices[2]))
                {
                    //pending, do nothing
                }
                else
                {
                    //in progress within the context
                    currentContext = ctx;
                    flowState = peices[2];
                }
            }
        }
        
        //if in progress check for sub goals
        if(idx > 0 && idx + 1 < goalState.length())
        {
            //have sub goals
            subGoal = (ProceduralGoal)iSession.getGoalService().getGoalFromState(goalState.substring(idx + 1));
        }
        
        // When no context was in progress, processing resumes at the head of the list.
        if(currentContext == null)
        {
            //set to the head
            currentContext = (InterviewInstanceIdentifier)contexts.get(0);
        }
    }
    
    /**
     * <p>Gets the id for the goal</p>
     *
     * @return String id for the goal
     */
    public String getId()
    {
        // Lists contexts as "entity~instance~" with no status and no ";". The id therefore stays
        // the same as processing advances, which the END handling relies on when matching goals.
        // Contexts (e,i1),(e,i2) on flow f1 give "Procedural~f1{e~i1~e~i2~}".
        String id = TYPE + "~" + flow.getId() + CONTEXTS_START;
        
        for(int i = 0; i < contexts.size(); i++)
        {
            id += ((InterviewInstanceIdentifier)contexts.get(i)).getEntityId() + "~" +
                ((InterviewInstanceIdentifier)contexts.get(i)).getInstanceName() + "~";
        }
        
        return id + CONTEXTS_END;
    }
    
    /**
     * <p>Gets the full state of the goal as a serialized string
     *
     * @return String serialized state of the goal
     */
    public String getGoalState()
    {
        // A known goal serialises as "Procedural~flowId~complete", dropping its contexts and sub
        // goal. Otherwise each sub goal's state follows an "&", giving parent&child&grandchild,
        // which the state constructor takes apart one "&" at a time.
        String goalState = TYPE + "~" + flow.getId();
        
        if(isKnown())
        {
            goalState += "~" + STATUS_COMPLETE;
        }
        else
        {
            goalState += serialiseContexts();
            
            if(subGoal != null)
            {
                goalState += GOAL_SEPERATOR + subGoal.getGoalState();
            }
        }    
        
        return goalState;        
    }
    
    /* (non-Javadoc)
     * @see InterviewGoal#getValue()
     */
    public Object getValue()
    {
        // Never returns FALSE; an unfinished goal has no value.
        return isKnown() ? Boolean.TRUE : null;
    }
    
    /* (non-Javadoc)
     * @see InterviewGoal#isKnown()
     */
    public boolean isKnown()
    {
        // Known only when this goal's own contexts are all done and the whole sub goal chain is
        // known too.
        return ((isKnown) && ((subGoal == null) || (subGoal.isKnown())));
    }
    
    /**
     * <p>Gets current context being processed</p>
     *
     * @return InterviewInstanceIdentifier of the current context
     */
    public InterviewInstanceIdentifier getCurrentContext()
    {
        return currentContext;
    }

    /**
     * <p>Returns the Flow that the Goal represents</p>
     * 
     * @return Flow represented by the Goal
     */
    public Flow getFlow()
    {
        return flow;
    }

     /**
     * <p>Gets the next screen to process</p>
     *
     * @return InterviewScreen to be processed next
     */
    InterviewScreen getNextScreen()
    {       
        // Pushes this goal and every sub goal down the chain, so the deepest goal ends on top and
        // is the one whose flow runs. When it reaches END it is popped and its parent resumes.
        ProceduralGoal pGoal = this;
        
        //add the main goal
        goalStack.push(this);
        
        while(pGoal.subGoal != null)
        {
            pGoal = pGoal.subGoal;
            goalStack.push(pGoal);
        }
        
          
        return processNextState(pGoal);
    }    

    /*
     * (non-Javadoc)
     * 
     * @see InterviewGoal#getProgress(InterviewScreen)
     */
    public InterviewProgress getProgress(InterviewScreen screen)
    {
        // No progress is reported for procedural goals.
        return null;
    }

    /**
     * <p>Gets the next screen to process</p>
     *
     * @param goal
     * @return InterviewScreen to be processed next
     */
    private InterviewScreen processNextState(ProceduralGoal goal)
    {        
        // The flow position is rebuilt from the goal's encoded state on every call. Each branch
        // below writes it back before recursing or returning a screen, so the next call resumes
        // where this one stopped. An empty state means the context has not started the flow.
        FlowStateImplementation flowStateProvider = new FlowStateImplementation(goal.flow, goal.flowState);
        InterviewScreen s = null;
        
        if(flowStateProvider.hasNextNode())
        {
            Node n = flowStateProvider.currentNode();
            
            if(NodeType.TYPE_DECISION.equals(n.getNodeType()))
            {
                EntityInstance entInst = RuleSessionUtils.getEntityInstance(iSession, goal.getCurrentContext());
                
                Attribute attr = ((Decision)n).getAttribute();
                
                // The outgoing connection is chosen by the decision attribute's current value for
                // the current context's instance.
                Connection connection = n.getConnectionToTraverse(attr.getValue(entInst));
                
                // With no matching connection, a known value means the flow has no branch for it,
                // which is an error. An unknown value returns the screen that asks for it; the
                // flow state is not advanced, so the decision is taken again on the next call.
                if(connection == null)
                {
                    if(attr.isUnknown(entInst) == false)
                    {
                        //connection not found
                        throw(new ProceduralFlowError("No connection that can be traversed"));
                    }
                    
                    //add sub AttributeGoal
                    AttributeGoal qGoal = new AttributeGoal(iSession, goal.getCurrentContext(), attr);
                    return (qGoal.getNextScreen());
                }
                else
                {
                    //have a connection to traverse
                    n = flowStateProvider.getNextNode(connection);
                }
            }
            else
            {
                n = flowStateProvider.getNextNode();
            }
            
            // START is only a marker. The flow advances once more and runs again from the saved
            // state.
            if(NodeType.TYPE_START.equals(n.getNodeType()))
            {
                flowStateProvider.getNextNode();
                
                //change state and run again
                goal.flowState = flowStateProvider.toString();
                s = processNextState(goal);
            }
            else if(NodeType.TYPE_SCREEN.equals(n.getNodeType()))
            {
                // The screen is looked up by id for the session locale and built for the current
                // context. The cast requires the cached screen service to be a
                // LocalSessionScreenService.
                ScreenTemplate screen = iSession.getRulebase().getScreenById(iSession.getLocale(), ((Screen)n).getScreenId());
                
                s = ((LocalSessionScreenService)screenService).createScreenInstance(screen, goal.getCurrentContext());
                
                //need to serialize the flow state
                goal.flowState = flowStateProvider.toString();
            }
            else if(NodeType.TYPE_END.equals(n.getNodeType()))
            {
                //mark current context as complete
                goal.markCurrentContextComplete();                
                
                // The current context was just completed. If contexts remain, the flow reruns from
                // the start for the next one, since the flow state was reset to "". If this goal
                // is done and has a parent on the stack, control returns to the parent. Otherwise
                // the top-level goal is finished.
                if(goal.isKnown() == false)
                {
                    //run against next context
                    s = processNextState(goal);                    
                }
                else if(goalStack.size() > 1)
                {
                    //pop from the stack
                    ProceduralGoal currentGoal = (ProceduralGoal)goalStack.pop();
                    // The popped goal must be the one that just finished, matched by id.
                    if(currentGoal.getId().equals(goal.getId()) == false)
                    {
                        //was not the expected goal
                        throw(new ProceduralFlowError("Expected goal: " + goal.getId()));
                    }

                    //currentGoal is the parent of goal
                    currentGoal = (ProceduralGoal)goalStack.peek();
                    
                    //removes everything below the parent
                    currentGoal.subGoal = null;
                    
                    //run it
                    s = processNextState(currentGoal);
                }
                else
                {
                    // The top-level goal is finished: the summary screen is returned, the sub goal
                    // chain is dropped and the goal is marked known.
                    s = screenService.getDefaultSummaryScreen();
                    goal.subGoal = null;
                    goal.isKnown = true;                            
                }
            }
            else if(NodeType.TYPE_SUB_FLOW.equals(n.getNodeType()))
            {
                // A sub flow runs once for each relationship target of the current instance, or on
                // the current context when no relationship is set.
                SubFlow subFlow = ((SubFlow)n);
                Flow f = iSession.getRulebase().getFlow(subFlow.getFlowId());
                
                ArrayList contexts = new ArrayList();                
                Relationship rel = subFlow.getRelationship();
                
                if(rel != null)
                {
                    //relationship defined, get relationship targets
                    EntityInstance entInst = RuleSessionUtils.getEntityInstance(iSession, goal.getCurrentContext());
                    List targets = rel.getAllTargets(entInst);
                    
                    if(targets != null)
                    {
                        Iterator objIter = targets.iterator();
                        while(objIter.hasNext())
                        {
                            Object obj = objIter.next();
                            contexts.add( new InterviewInstanceIdentifier( (EntityInstance)obj) );
                        }
                    }
                }
                else
                {
                    //use current context
                    contexts.add(goal.getCurrentContext());
                }
                    
                // With no targets, from a null or empty list, the node is skipped. Otherwise the
                // parent's state is saved past this node before the sub goal runs, so the parent
                // resumes after the sub flow when the sub goal completes.
                if(contexts.size() > 0)
                {
                    //instantiate ProceduralGoal and jump state
                    ProceduralGoal subGoal = new ProceduralGoal(iSession, contexts, f);

                    //store the sub goal, set the state, and run it
                    goal.subGoal = subGoal;
                    
                    //add the goal to the stack
                    goalStack.push(subGoal);
                    
                    //store the state of the parent goal
                    goal.flowState = flowStateProvider.toString();
                    
                    //currentGoal is now the sub goal
                    s = processNextState(subGoal);
                }
                else
                {
                    //jump over node
                    goal.flowState = flowStateProvider.toString();
                    s = processNextState(goal);
                }
            }
            else if(NodeType.TYPE_DECISION.equals(n.getNodeType()))
            {
                //jump over node
                goal.flowState = flowStateProvider.toString();
                // The decision is not evaluated here. The saved state leads the next pass to the
                // decision branch at the top of this method.
                s = processNextState(goal);                
            }
            else
            {
                // Any other node type stops the flow.
                throw(new ProceduralFlowError("Oops I don't know what to do with nodes of type: " + n.getNodeType()));
            }
        }
        else
        {
            //all done, return summary screen
            s = screenService.getDefaultSummaryScreen();
        }
        
        return s;        
    }
        
    

    /**
     * <p>Puts the current context in the processed Map</p>
     *
     */
    void markCurrentContextComplete()
    {
        //mark context as complete
        processed.put(currentContext, currentContext);
        
        //point to next entity instance, or null
        if(contexts.size() > processed.size())
        {
            //more to process
            currentContext = (InterviewInstanceIdentifier)contexts.get(processed.size());
        }
        else
        {
            //all done
            currentContext = null;
            // Contexts complete in list order, so processed.size() indexes the next one. With
            // three contexts, after the first completes the next is contexts.get(1). Once all are
            // processed there is no current context and the goal's own flag is set. The flow state
            // is cleared so the next context starts the flow from the beginning.
            isKnown = true;
        }
        
        //no flow state for this contexts, since not in progress
        flowState = "";        
    }

    /**
     * <p>Serialises the contexts (and state of processing of them) out</p>
     *
     * @return String representation of the contexts and their states
     */
    private String serialiseContexts()
    {
        // The current context writes its flow state; processed contexts write "complete" and the
        // rest "pending". This gives "{e~i1~complete;e~i2~<state>;e~i3~pending}". The
        // current-context test comes first, so it wins even if the context is also processed.
        String contextString = CONTEXTS_START;
        
        for(int i = 0; i < contexts.size(); i++)
        {
            InterviewInstanceIdentifier ctx = (InterviewInstanceIdentifier)contexts.get(i);
            
            contextString += ctx.getEntityId() + "~" + ctx.getInstanceName() + "~";
            
            if(currentContext.equals(ctx))
            {
                //in progress
                contextString += flowState;
            }
            else
            {
                if(processed.containsKey(ctx))
                {
                    //complete
                    contextString += STATUS_COMPLETE;                    
                }
                else
                {
                    //pending
                    contextString += STATUS_PENDING;
                }
            }
            
            if(i < (contexts.size() - 1))
            {
                //have more
                contextString += CONTEXT_SEPERATOR;
            }                    
        }
        
        contextString += CONTEXTS_END;
        
        return contextString;
    }

    /*
     * (non-Javadoc)
     * 
     * @see InterviewGoal#getEntityInstanceIdentifier()
     */
    public InterviewInstanceIdentifier getEntityInstanceIdentifier()
    {
        // Always the starting context, the head of the list.
        return (InterviewInstanceIdentifier)contexts.get(0);
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.interview.engine.InterviewGoal#getText()
     */
    public String getText()
    {
        return flow.getFlowName();
    }    
}
