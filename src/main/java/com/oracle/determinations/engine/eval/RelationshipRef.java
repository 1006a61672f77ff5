package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RuleTagCollection;

import java.io.Serializable;
import java.util.List;

/** Expression that represents a relationship in the current rule context.
 */
public final class RelationshipRef implements Expression, Serializable
{
   /** Creates a new RelationshipRef that is never silent or invisible.
    * @param relationship The Relationship this object will reference. Cannot be null.
    * @throws NullPointerException if {@code relationship} is null.
    */
   public RelationshipRef(final Relationship relationship)
   {
      // The check runs before any field is set, so every instance except DUMMY holds a
      // relationship. evaluate, toString and the entity checks use it without testing for null.
      if (relationship == null)
      {
         throw new NullPointerException("Local relationship reference cannot be null");
      }
      m_Relationship = relationship;
      // FALSE_VALUE stands for "no expression", so backwardChain, isSilent and isInvisible can
      // always evaluate both expressions without a null test.
      m_SilentExpression = PremiseConstant.FALSE_VALUE;
      m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
   }

   /** Creates a new RelationshipRef.
    * @param relationship The Relationship this object will reference. Cannot be null.
    * @param silent The Expression used to calculate whether the Relationship should be considered
    * silent at runtime. If null, the Relationship is never silent.
    * @param invisible The Expression used to calculate whether the Relationship should be considered
    * invisible at runtime. If null, the Relationship is never invisible.
    * @throws NullPointerException if {@code relationship} is null.
    */
   public RelationshipRef(final Relationship relationship, final Expression silent, final Expression invisible)
   {
      if (relationship == null)
      {
         throw new NullPointerException("Local relationship reference cannot be null");
      }
      m_Relationship = relationship;

      // Use FALSE if passed expressions are null.
      if (silent == null)      
      {
         m_SilentExpression = PremiseConstant.FALSE_VALUE;
      }
      else
      {
         m_SilentExpression = silent;
      }

      if (invisible == null)
      {
         m_InvisibleExpression = PremiseConstant.FALSE_VALUE;
      }
      else
      {
         m_InvisibleExpression = invisible;
      }
   }

   /** Creates and initializes a dummy instance.
    */
   private RelationshipRef()
   {
      // Every field is null here. On DUMMY, evaluate, backwardChain, isSilent, isInvisible,
      // toString and the entity-checked accessors throw NullPointerException. Only
      // getRelationship, getValueType, acceptChildren and the rule tag accessors can be used on
      // it.
      m_Relationship = null;
      m_SilentExpression = null;
      m_InvisibleExpression = null;
   }

   /** A placeholder RelationshipRef instance that references no relationship.
    */
   public static final RelationshipRef DUMMY = new RelationshipRef();

   /* (non-Javadoc)
    * @see com.oracle.determinations.engine.eval.Expression#evaluate(com.oracle.determinations.engine.eval.EvaluationContext, com.oracle.determinations.engine.EntityInstance)
    */
   @Override
   public Object evaluate(final EvaluationContext evalContext, final EntityInstance instance)
   {
      // Unlike getTargets, there is no source-entity check here. The instance goes straight to the
      // relationship.
      return m_Relationship.getAllTargets(instance);
   }

   /* (non-Javadoc)
    * @see com.oracle.determinations.engine.eval.Expression#backwardChain(com.oracle.determinations.engine.eval.EvaluationContext, com.oracle.determinations.engine.EntityInstance, com.oracle.determinations.engine.eval.BackwardChainReporter, com.oracle.determinations.engine.eval.Relevance)
    */
   @Override
   public void backwardChain(final EvaluationContext evalContext, final EntityInstance instance, final BackwardChainReporter reporter, final Relevance expressionRelevance)
   {
      // The result is compared by identity with Boolean.TRUE, so only that exact object counts as
      // true. A null (unknown) result, or any other object, counts as false.
      final boolean silent = m_SilentExpression.evaluate(evalContext, instance) == Boolean.TRUE;
      final boolean invisible = m_InvisibleExpression.evaluate(evalContext, instance) == Boolean.TRUE;
      // The rule tags are null until setRuleTags is called and are passed on as they are.
      m_Relationship.backwardChainInternal(instance, reporter, silent, invisible, expressionRelevance, getRuleTags());
   }

   /** RelationshipRef objects does not need to accept the child Expressions
    * since it contains no Expressions. 
    * @see com.oracle.determinations.engine.eval.Expression#acceptChildren(com.oracle.determinations.engine.eval.ExpressionVisitor, java.lang.Object)
    */
   @Override
   public void acceptChildren(final ExpressionVisitor visitor, final Object arg)
   {
      // Do nothing.
   }

   /* (non-Javadoc)
    * @see com.oracle.determinations.engine.eval.Expression#getValueType()
    */
   @Override
   public byte getValueType()
   {
      // A Relationship will always deliver a list of entity instances as its value.
      return AttributeType.RELATIONSHIP;
   }

   
   /** Returns this object's current Relationship.
    * @return This object's Relationship; null only for {@link #DUMMY}.
    */
   public Relationship getRelationship()
   {
      return m_Relationship;
   }
   
   /** Returns whether this Relationship is known for the provided EntityInstance.
    * @param inst The EntityInstance to check this relationship against. Cannot be null.
    * @return true if the relationship is known for the provided EntityInstance
    * @throws IllegalArgumentException if the source entity of
    * {@code inst} is not the same as the source entity of this relationship.
    */
   public boolean isKnown(final EntityInstance inst)
   {
      // Entities are compared by reference, not equals. A mismatched instance never reaches the
      // relationship, and a null inst throws NullPointerException.
      if (inst.getEntity() != m_Relationship.getSourceEntity())
      {
         throw new IllegalArgumentException("Entity instance does not match expected entity");
      }
      return m_Relationship.isKnown(inst);
   }
   
   /**
    * Returns whether this relationship is uncertain for inst. It uses the same reference check on
    * the source entity as isKnown and throws IllegalArgumentException on a mismatch.
    */
   public boolean isUncertain(final EntityInstance inst)
   {
      if (inst.getEntity() != m_Relationship.getSourceEntity())
      {
         throw new IllegalArgumentException("Entity instance does not match expected entity");
      }
      return m_Relationship.isUncertain(inst);
   }
   
   /** Returns all targets of this relationship.
    * @param inst The instance of the source entity to return the targets for. Cannot be null.
    * @return The list of target entity instances.
    * @throws IllegalArgumentException if the source entity of
    * {@code inst} is not the same as the source entity of this relationship.
    */
   public List<EntityInstance> getTargets(final EntityInstance inst)
   {
      if (inst.getEntity() != m_Relationship.getSourceEntity())
      {
         throw new IllegalArgumentException("Entity instance does not match expected entity");
      }
      return m_Relationship.getAllTargets(inst);      
   }

   /** Returns known targets of this relationship.
    * @param inst The instance of the source entity to return the targets for. Cannot be null.
    * @return The list of known target entity instances.
    * @throws IllegalArgumentException if the source entity of {@code inst} is not the 
    * same as the source entity of this relationship.
    */
   public List<EntityInstance> getKnownTargets(final EntityInstance inst)
   {
      if (inst.getEntity() != m_Relationship.getSourceEntity())
      {
         throw new IllegalArgumentException("Entity instance does not match expected entity");
      }
      return m_Relationship.getKnownTargets(inst);
   }

   /**
    * Returns the instances known not to be targets of inst. It uses the same source-entity check
    * as getKnownTargets.
    */
   public List<EntityInstance> getKnownNotTargets(final EntityInstance inst)
   {
      if (inst.getEntity() != m_Relationship.getSourceEntity())
      {
         throw new IllegalArgumentException("Entity instance does not match expected entity");
      }
      return m_Relationship.getKnownNotTargets(inst);
   }

   /**
    * No entity check applies here. On DUMMY this throws NullPointerException.
    */
   public Relationship getSymmetricRelationship()
   {
      return m_Relationship.getSymmetricRelationship();
   }
   
   /** Evaluates the relationship silent expression for the provided context and entity
    * instance and returns whether this relationship is silent or not.  
    * @param evalContext The evaluation context. Cannot be null.
    * @param inst The EntityInstance to evaluate the silent expression on. Cannot be null.
    * @return true if this relationship is silent, false otherwise.
    */
   public boolean isSilent(final EvaluationContext evalContext, final EntityInstance inst)
   {
      return m_SilentExpression.evaluate(evalContext, inst) == Boolean.TRUE;
   }
   
   /** Evaluates the relationship invisible expression for the provided context and entity
    * instance and returns whether this relationship is invisible or not.  
    * @param evalContext The evaluation context. Cannot be null.
    * @param inst The EntityInstance to evaluate the invisible expression on. Cannot be null.
    * @return true if this relationship is invisible, false otherwise.
    */
   public boolean isInvisible(final EvaluationContext evalContext, final EntityInstance inst)
   {
      return m_InvisibleExpression.evaluate(evalContext, inst) == Boolean.TRUE;
   }

   
   /**
    * Null until setRuleTags has been called.
    */
   public RuleTagCollection getRuleTags()
   {
      return m_RuleTags;
   }
   
   
   /**
    * This is the only mutable field. The value is stored as given, null included, and is read on
    * every backwardChain call.
    */
   public void setRuleTags( final RuleTagCollection ruleTagCollection )
   {
      m_RuleTags = ruleTagCollection;
   }
   
   
   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      return "Relationship {" + m_Relationship.toString() + '}';
   }

   
   private final Relationship m_Relationship;
   private final Expression m_SilentExpression;
   private final Expression m_InvisibleExpression;
   private RuleTagCollection m_RuleTags;
   /** Serialisation version identifier.
    */
   private static final long serialVersionUID = 3995969090911922657L;
}
