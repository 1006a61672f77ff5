/*
 * Chooses and creates the builder for a chart's data type. A static map ties each supported
 * StatisticsDataType to a builder class. getBuilder reads the data type from the context's chart
 * and rejects types not in the map. It then calls the chosen class's public constructor that takes
 * a StatisticsContext, so every mapped class must declare one.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.StatisticsDataType;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class StatisticsBuilderFactory
{
    // -----------------------------------------------------------------------------
    // Class attributes
    // -----------------------------------------------------------------------------
    private static final Map<StatisticsDataType, Class<? extends StatisticsBuilder>> BUILDER_CLASS_BY_DATA_TYPE;

    
    static {
        // Data types not put here make getBuilder throw, so a new builder class must be registered
        // in this block.
        BUILDER_CLASS_BY_DATA_TYPE = new HashMap<StatisticsDataType,Class<? extends StatisticsBuilder>>();
        
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.DEPLOYMENT_SESSIONS_BY_DATE            , DeploymentSessionsCreatedByDateBuilder       .class);
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.DEPLOYMENT_AGENTS_BY_DATE              , DeploymentSessionUsersByDateBuilder          .class);
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.INTERVIEWS_BY_DURATION                 , DeploymentSessionsByDurationBuilder          .class);
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.INTERVIEWS_BY_LENGTH                   , DeploymentSessionsByInterviewLengthBuilder   .class);
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.INTERVIEWS_BY_SCREEN_STATE             , DeploymentSessionsByInterviewScreenStateBuilder.class);
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.INTERVIEWS_BY_SCREEN_DURATION          , DeploymentSessionsByInterviewScreenDurationBuilder.class);
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.DEPLOYMENT_ASSESSMENTS_BY_DATE         , DeploymentBatchAssessmentsByDateBuilder      .class);
        BUILDER_CLASS_BY_DATA_TYPE.put(StatisticsDataType.DEPLOYMENT_INTERACTIONS_BY_DATE        , DeploymentInteractionsByDateBuilder          .class);
    }
    
    /**
     * Only the static getBuilder is meant for use, so no instances are made.
     */
    private StatisticsBuilderFactory()
    {
    }
    
    public static final StatisticsBuilder getBuilder(final StatisticsContext context)
            throws HubRuntimeException
    {
        final StatisticsDataType dataType = context.getStatisticsChart().getDataType();
        
        // Checked outside the try so this message is not wrapped in the generic creation error
        // below.
        if (! BUILDER_CLASS_BY_DATA_TYPE.containsKey(dataType))
            throw new HubRuntimeException("Unsupported statistics data type: " + dataType);
        
        try
        {
            Class<? extends StatisticsBuilder> targetClass = BUILDER_CLASS_BY_DATA_TYPE.get(dataType);
            Constructor targetConstructor = targetClass.getConstructor(StatisticsContext.class);
            
            return (StatisticsBuilder) targetConstructor.newInstance(context);
        }
        catch (final Exception ex)
        {
            throw new HubRuntimeException("Error when creating statistics builder", ex);
        }
    }
}
