package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.AbstractRule;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewDataException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.RelevanceData;
import com.oracle.determinations.interview.engine.screens.ClientEvalExpression;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlStateTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Builds a ControlInfo for every control on a screen, each bound to an entity instance. It splits
 * them into ordinary inputs and what-if inputs, then gives each one a control state.
 */
class ControlAnalysis {
 private final InterviewSession session;
 private final List<ControlInfo> allCtrlInfo = new ArrayList<ControlInfo>();
 private final List<ControlInfo> inputs = new ArrayList<ControlInfo>();
 private final List<ControlInfo> whatIfInputs = new ArrayList<ControlInfo>();
 private final EntityInstance screenInst;
 private RelevanceData relData = null;

 ControlAnalysis(InterviewSession session, ScreenTemplate template, EntityInstance screenInst) {
   super();

   HashSet<String> filterAttributes = new HashSet<String>();
   HashSet<String> filterRelationships = new HashSet<String>();

   this.session = session;
   this.screenInst = screenInst;
 
   // First pass: figure out all the attributes and relationships which are used to filter other lists
   // This is done first so that the main analysis can account for whether or not a particular
   // attribute or relationship is used to filter lists.
   // Since attributes/relationships can be controlled by other attrs/rels that are excluded
   // by the filters, we need to run a do/while loop.  
   boolean filterAdded = false;
   // Repeat until a whole pass adds nothing. A non-what-if attribute control is only scanned once
   // its name is already a filter, so chains of filters need more than one pass. The sets only
   // grow, so the loop ends.
   do {
     filterAdded = false;
     for (ControlTemplate ctrl : template.getControls()) {
       filterAdded |= scanFilterAttributes(ctrl, filterAttributes, filterRelationships);
     }
   } while (filterAdded);
   
   // The filter sets are complete at this point. Attributes and relationships in them are routed
   // to whatIfInputs below.
   for (ControlTemplate ctrl : template.getControls()) {
     createControlInfo(ctrl, screenInst, null, filterAttributes, filterRelationships);
   }
   
   // This must run after the whole tree is built, because relevance checks read the child
   // controls.
   determineControlState();
 }

 /**
  * Returns true if this control or any descendant added a new filter name. An attribute control
  * counts only if it is a what-if control or is already a filter. Its enum filter attribute is
  * then added along with everything that attribute depends on.
  */
 private boolean scanFilterAttributes(ControlTemplate ctrl, HashSet<String> filterAttributes, 
   HashSet<String> filterRelationships) {
   boolean anyAdded = false;
   if (ctrl instanceof AttributeControlTemplate) {
     AttributeControlTemplate attrCtrl = (AttributeControlTemplate)ctrl;

     Attribute attr = attrCtrl.getAttribute();
     if ((attrCtrl.getControlWhatIfUse() == WhatIfType.NONE) && (!filterAttributes.contains(attr.getName()))) {
       // it is not part of what if, and we've not identified it as a filter variable yet
       // no need to consider it further
       return false;
     }
     
     if (attr.getEnumFilterAttribute() != null) {
       anyAdded |= addFilterAttribute(attr.getEnumFilterAttribute(), filterAttributes, filterRelationships);
     }       
   }
   
   // An attribute control that is also a container still has its children scanned.
   if (ctrl instanceof ControlTemplateContainer) {
     ContainerControlTemplate childContainer = (ContainerControlTemplate)ctrl;
     for (ControlTemplate childCtrl : childContainer.getControls()) {
       anyAdded |= scanFilterAttributes(childCtrl, filterAttributes, filterRelationships);
     }
   }
   
   return anyAdded;
 }
 
 /**
  * Returns false if the name is already recorded. The name is added before its proving rule is
  * followed, so a rule that depends back on this attribute stops at the contains check.
  */
 private boolean addFilterAttribute(Attribute attr, HashSet<String> filterAttributes, HashSet<String> filterRelationships) {
   if (filterAttributes.contains(attr.getName())) {
     return false;
   } else {
     filterAttributes.add(attr.getName());
     
     // if we add an attr, we need to add attributes and relationships it is dependent on
     AbstractRule rule = attr.getProvingRule();
     if (rule != null) {
       addFilterRule(rule, filterAttributes, filterRelationships);
     }
     return true;
   }
 }
 
 /**
  * Same rule as addFilterAttribute: the name is recorded first, so cyclic rule dependencies end.
  */
 private boolean addFilterRelationship(Relationship reln, HashSet<String> filterAttributes, HashSet<String> filterRelationships) {
   if (filterRelationships.contains(reln.getName())) {
     return false;
   } else {
     filterRelationships.add(reln.getName());     
     // if we add a reln, we need to add attributes and relationships it is dependent on
     AbstractRule rule = reln.getProvingRule();
     if (rule != null) {
       addFilterRule(rule, filterAttributes, filterRelationships);
     }     
     return true;
   }
 }
  
 /**
  * Adds every attribute and relationship the rule depends on, and ignores other dependent objects.
  * The return values are discarded, because the caller has already reported a change.
  */
 private void addFilterRule(AbstractRule rule, HashSet<String> filterAttributes, HashSet<String> filterRelationships) {
   Iterator<?> dependentIter = rule.getDependentObjects().iterator();
   while (dependentIter.hasNext()) {
     Object obj = dependentIter.next();
     // obj is either an attribute or relationship
     if (obj instanceof Attribute) {
       addFilterAttribute((Attribute)obj, filterAttributes, filterRelationships);
     } else if (obj instanceof Relationship) {
       addFilterRelationship((Relationship)obj, filterAttributes, filterRelationships);
     }
   }    
 }
 
 /**
  * The session which the control inputs belong to
  * @return The current interview session
  */
 public InterviewSession getSession() {
   return this.session;
 }

 /**
  * The instance related to the parent screen.
  * @return The parent screen instance
  */
 public EntityInstance getScreenInst() {
   return this.screenInst;
 }

 /**
  * Gets the list of inputs for the screen.  These are the controls that allow editing
  * @return The inputs as described
  */
 public List<ControlInfo> getInputs() {
   return this.inputs;
 }
 
 /**
  * Gets the list of inputs shown only for what-if analysis
  * @return The what-if inputs
  */
 public List<ControlInfo> getWhatIfInputs() {
   return this.whatIfInputs;
 }

 /**
  * Gets the entire list of control information
  * @return The list of control information
  */
 public List<ControlInfo> getAllCtrlInfo() {
   return this.allCtrlInfo;
 }

 /**
  * Returns the instances the container's children are built for. A collect uses the relationship's
  * known targets, and a group uses the filtered instances of its context entity. Any other
  * container returns a one-element list holding its own instance.
  */
 private List<EntityInstance> getChildInstances(ContainerControlTemplate ctrl, EntityInstance instance) {
   // get the target instance or instances
   List<EntityInstance> containerInsts;
   
   if (ctrl.getControlType() == ControlType.ENTITY_COLLECT) {
     // collections use the known targets of their relationship
     containerInsts = ctrl.getRelationship().getKnownTargets(instance);
   } else if (ctrl.getControlType() == ControlType.ENTITY_GROUP){
     // groups filter all instances of their context entity
     containerInsts = filterTargets(instance, ctrl.getContext().getEntityInstances(instance.getSession()), ctrl.getFilter());
   } else {
     // The instance for the child is the same as for the parent
     containerInsts = new ArrayList<EntityInstance>(1);
     containerInsts.add(instance);
   }
   
   return containerInsts;
 }
 
 /**
  * Binds ctrl to the nearest instance of its entity, starting at containerInstance and walking up
  * the parents. It files the info, appends it to allCtrlInfo, then recurses into the children.
  * Parents are always appended before their children, and determineControlState depends on that
  * order.
  */
 private void createControlInfo(ControlTemplate ctrl, EntityInstance containerInstance, ControlInfo parent, HashSet<String> filterAttributes, HashSet<String> filterRelationships) {
   // figure the actual instance of the control
   ControlInfo info;

   if (ctrl.getControlType() == ControlType.ENTITY_COLLECT) {
     ContainerControlTemplate containerCtrl = (ContainerControlTemplate)ctrl;
     EntityInstance ctrlInst = findInstance(containerCtrl.getRelationship().getSourceEntity(), containerInstance);

     info = new ControlInfo(ctrl, parent, this, ctrlInst);
     // collections have the what-if flag applied to top-level object
     if (containerCtrl.getControlWhatIfUse() == WhatIfType.NONE) {
       // Non-what-if collections go to the head of inputs, so a later collection lands before an
       // earlier one.
       inputs.add(0, info);
     } else {
       whatIfInputs.add(info);
     }
   } else if (ctrl instanceof AttributeControlTemplate) {
     // attribute controls
     AttributeControlTemplate attrCtrl = (AttributeControlTemplate)ctrl;
     EntityInstance ctrlInst = findInstance(attrCtrl.getAttribute().getEntity(), containerInstance);

     info = new ControlInfo(ctrl, parent, this, ctrlInst);
     // An attribute that filters lists goes to whatIfInputs even when its control is not a what-if
     // control.
     if ((attrCtrl.getControlWhatIfUse() == WhatIfType.NONE)
     && (!filterAttributes.contains(attrCtrl.getAttribute().getName()))) {
       inputs.add(info);
     } else {
       whatIfInputs.add(info);
     }
   } else if ((ctrl.getControlType() == ControlType.REFERENCE_RELATIONSHIP)) {
     // reference relationship controls
     RelationshipControlTemplate relCtrl = (RelationshipControlTemplate)ctrl;
     EntityInstance ctrlInst = findInstance(relCtrl.getRelationship().getSourceEntity(), containerInstance);

     info = new ControlInfo(ctrl, parent, this, ctrlInst);
     // The same filter rule applies to reference relationships.
     if ((relCtrl.getControlWhatIfUse() == WhatIfType.NONE) 
     && (!filterRelationships.contains(relCtrl.getRelationship().getName()))) {
       inputs.add(info);
     } else {
       whatIfInputs.add(info); 
     }
   } else {
     EntityInstance inst = containerInstance;
     
     // An attachment binds to the entity of the upload group named by its "upload-id" property.
     if (ctrl.getControlType() == ControlType.ATTACHMENT) {
       // Find the upload group
       UploadGroup group = session.getRulebase().getRulebase().getUploadGroup((String)ctrl.getControlProperty("upload-id", null));
       inst = findInstance(group.getEntity(), containerInstance);
     }
     info = new ControlInfo(ctrl, parent, this, inst);
     // of the remaining controls, only attachments and signatures are inputs
     if (ctrl.getControlType() == ControlType.ATTACHMENT || ctrl.getControlType() == ControlType.SIGNATURE) {
       inputs.add(info);
     }
   }
   
   allCtrlInfo.add(info);
   
   if (ctrl instanceof ControlTemplateContainer) {
     // Determine the instances for the children
     ContainerControlTemplate childContainer = (ContainerControlTemplate)ctrl;

     // Child infos are created once per child instance. For example, 3 known targets and 2 child
     // controls give 6 child infos.
     for (EntityInstance childInst : getChildInstances(childContainer, info.getInstance())) {
       for (ControlTemplate childCtrl : childContainer.getControls()) {
         createControlInfo(childCtrl, childInst, info, filterAttributes, filterRelationships);
       }
     }
   }
 }

 /**
  * Compares entities by identity. Throws InterviewDataException when neither startInst nor any of
  * its ancestors belongs to targetEnt.
  */
 private static EntityInstance findInstance(Entity targetEnt, EntityInstance startInst) {
   EntityInstance inst = startInst;
   while (inst != null) {
     if (inst.getEntity() == targetEnt) {
       return inst;
     }
     inst = inst.getParent();
   }
   
   throw new InterviewDataException("Can not find instance of entity \"" + targetEnt.getName() + "\" in hierarchy of \"" + new InterviewInstanceIdentifier(startInst));
 }

 /**
  * Efficiently determine each inputs state (including cascading states)
  */  
 private void determineControlState() {
   // Walking backwards through the list is the most efficient way to walk the tree.
   // We guarantee that children are ordered after their parents and not before
   // this way we encounter all the children controls before processing a particular parent control
   for (int i = allCtrlInfo.size()-1; i >-1; i--) {
     ControlInfo info = allCtrlInfo.get(i);
     ControlTemplate ctrl = info.getCtrl();
     ControlStateTemplate stateRule = ctrl.getControlState();
     // Only the first true expression applies, so a control that matches both hide and read-only
     // is HIDDEN. While this control's own expressions are evaluated, its state is still null, and
     // collectsRelevantInfo treats null as editable.
     if (evalControlExpr(info, stateRule.getHideIfExpression())) {
       // Hide if is the first.  If this true, then we're hidden
       info.setControlState(ControlState.HIDDEN);
     } else if (evalControlExpr(info, stateRule.getReadOnlyIfExpression())) {
       // This is next, and is checked after invisible to get the more specific status
       info.setControlState(ControlState.READ_ONLY);
     } else if (evalControlExpr(info, stateRule.getOptionalIfExpression())) {
       info.setControlState(ControlState.OPTIONAL);
     } else {
       // Used when no expression is true, including when all of them are null.
       info.setControlState(stateRule.getDefaultState());
     }
   }
 }
 
 /**
  * A null filter returns the given list itself, not a copy. A relationship filter with UNLESS
  * keeps only the related targets; any other type drops them. For example, 5 instances with 2
  * related leaves 3. Without a relationship, an instance is kept when the expression is false for
  * it.
  */
 private static List<EntityInstance> filterTargets(EntityInstance ctrlInst, List<EntityInstance> allPossibleTargets, ConditionalExpressionTemplate filter) {
   if (filter == null) {
     return allPossibleTargets;
   } else {
     if (filter.getRelationship() != null) {
       // check to see if the source instance of the relationship exists in the context of the controlInst
       // and whereas it does, get the target instances
       EntityInstance relSrcInst = RuleSessionUtils.getEvaluationContext(ctrlInst, filter.getRelationship().getSourceEntity());
       List<EntityInstance> relTargets = filter.getRelationship().getKnownTargets(relSrcInst);
       
       if (filter.getExprType() == ExpressionType.UNLESS) {
         return relTargets;
       } else {
         // keep only the targets that are not related through the filter relationship
         List<EntityInstance> filteredInsts = new ArrayList<EntityInstance>(allPossibleTargets.size() - relTargets.size());
         Iterator<EntityInstance> iter = allPossibleTargets.iterator();
         while (iter.hasNext()) {
           EntityInstance inst = iter.next();
           if (!relTargets.contains(inst)) {
             filteredInsts.add(inst);
           }
         }
         return filteredInsts;
       }
     } else {
       // create a new list and only add ones that don't match the expression
       List<EntityInstance> filteredInsts = new ArrayList<EntityInstance>(allPossibleTargets.size());
       Iterator<EntityInstance> iter = allPossibleTargets.iterator();
       while (iter.hasNext()) {
         EntityInstance inst = iter.next();
         EntityInstance evalContext = RuleSessionUtils.getEvaluationContext(inst, filter.getAttribute());
         if (!ClientEvalExpression.evaluateExpression(filter, evalContext)) {
           filteredInsts.add(inst);
         }
       }
       return filteredInsts;
     }
   }
 }
 
 /**
  * A null expression is false. ALWAYS is true only for IF, and NEVER is true only for UNLESS.
  */
 private boolean evalControlExpr(ControlInfo info, ConditionalExpressionTemplate expr) {
   if (expr == null) {
     return false;
   } else if (expr.getOp() == ExpressionOperator.ALWAYS) {
     return (expr.getExprType() == ExpressionType.IF);
   } else if (expr.getOp() == ExpressionOperator.NEVER) {
     return (expr.getExprType() == ExpressionType.UNLESS);
   } else if ((expr.getOp() == ExpressionOperator.RELEVANT) 
   || (expr.getOp() == ExpressionOperator.NOT_RELEVANT)) {
     boolean isRelevant = ((expr.getOp() == ExpressionOperator.RELEVANT) == this.collectsRelevantInfo(info));
     // == is left-associative, so this reads (type is IF) == isRelevant. For example, NOT_RELEVANT
     // with IF on a relevant control gives isRelevant false and a result of false.
     return (expr.getExprType() == ExpressionType.IF == isRelevant);
   } else {
     EntityInstance evalInst = RuleSessionUtils.getEvaluationContext(info.getInstance(), expr.getAttribute());
     return ClientEvalExpression.evaluateExpression(expr, evalInst);
   }
 }
 
 /**
  * RelevanceData is built on first use for the session's goal attributes, then reused. A HIDDEN or
  * READ_ONLY control never counts. Otherwise the control counts if its own attribute or
  * relationship is relevant, or if any descendant counts.
  */
 private boolean collectsRelevantInfo(ControlInfo info) {
   if (this.relData == null) {
     this.relData = 
      new RelevanceData(session, session.getRulebase().getGoalAttributes());
   }
   
   ControlTemplate ctrl = info.getCtrl();
   EntityInstance instance = info.getInstance();

   if ((info.getControlState() == null) 
     || ((info.getControlState() != ControlState.HIDDEN) && (info.getControlState() != ControlState.READ_ONLY))) {
     if ((ctrl instanceof AttributeControlTemplate)
     && relData.isAttributeRelevant(instance, ((AttributeControlTemplate)ctrl).getAttribute())) {
       return true;
     } else if ((ctrl.getControlType() == ControlType.REFERENCE_RELATIONSHIP)
     && (relData.isRelationshipRelevant(instance, ((RelationshipControlTemplate)ctrl).getRelationship()))) {
       return true;
     } else if ((ctrl.getControlType() == ControlType.ENTITY_COLLECT)
     && (relData.isRelationshipRelevant(instance, ((ContainerControlTemplate)ctrl).getRelationship()))) {
       return true;
     } else {
       Iterator<ControlInfo> iter = info.getChildren().iterator();
       while (iter.hasNext()) {
         if (collectsRelevantInfo(iter.next())) {
           return true;
         }
       }
     }
   }
   return false;
 }
}
