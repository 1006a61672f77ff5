package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.batch.BatchCase;
import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.batch.event.BatchAssessErrorEvent;
import com.oracle.determinations.server.rest.batch.resource.PolicyModelAssessorResource;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.json.JSONWriter;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide holder of the shared batch thread pool. An instance exists only between
 * startupService and shutdownService.
 */
public class BatchExecutorService
{
    private static BatchExecutorService INSTANCE;

    private boolean                 useSharedPool;
    private LinkedBlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor sharedExecutorService;

    private final RuntimeConfigurationProvider configProvider;

	
	private static final int WORKER_KEEP_ALIVE_SECONDS = 30;
	private static final int SHARED_POOL_JOB_THRESHOLD = 10;


    // Obtain a reference to the singleton instance of this service class
    
    public static synchronized BatchExecutorService getInstance()
    {
        // Returns null before startupService has run and after shutdownService.
        return INSTANCE;
    }

    /**
     * Is this service using a shared pool of threads?
     * 
     * @return boolean - whether this executor service will use the shared thread pool.
     */
    public boolean isSharedPoolEnabled()
    {
        return useSharedPool;
    }

    private void setMaxSharedThreadCount( int maxThreadCount )
    {
        // A configured count of zero or less turns the shared pool off; every batch then runs on
        // the calling thread.
        useSharedPool = (maxThreadCount > 0);

        if( maxThreadCount > 0 )
        {
        	// Core and maximum are kept equal. With an unbounded work queue the pool never grows
        	// past its core size, so the core size is the real thread count.
        	sharedExecutorService.setCorePoolSize( Math.min( maxThreadCount, sharedExecutorService.getMaximumPoolSize() ) );
        	sharedExecutorService.setMaximumPoolSize( maxThreadCount );
        	sharedExecutorService.setCorePoolSize( maxThreadCount );
        }
        else
        {
            // shared pool disabled: shrink the pool to a single thread
        	sharedExecutorService.setCorePoolSize( 1 );
        	sharedExecutorService.setMaximumPoolSize( 1 );
        }
    }

    // Creates the singleton instance of this service

    public static synchronized void startupService(RuntimeConfigurationProvider configProvider)
    {
        // Each call builds a new instance with its own thread pool.
        INSTANCE = new BatchExecutorService(configProvider);
    }

    // This method can be used for cleanup by the server.

    public static synchronized void shutdownService()
    {
    	if( INSTANCE != null )
    	{
    		// shutdown lets tasks already queued still run. Any later submit, including a worker
    		// resubmitting itself, is rejected.
    		INSTANCE.sharedExecutorService.shutdown();
    	}

    	INSTANCE = null;
    }

    private BatchExecutorService(RuntimeConfigurationProvider configProvider)
    {
        this.configProvider = configProvider;

        // Unbounded queue, so submitting a worker never blocks or gets refused while the pool is
        // running.
        workQueue = new LinkedBlockingQueue<Runnable>();
        sharedExecutorService = new ThreadPoolExecutor (
        		2, 
        		2, 
        		WORKER_KEEP_ALIVE_SECONDS, 
        		TimeUnit.SECONDS,
        		workQueue,
    			new ThreadFactory()
    			{
    				@Override
    				public Thread newThread( Runnable r )
    				{
    					// Every pool thread gets the same name, "IA-Batch".
    					return new Thread( r, "IA-Batch" );
    				}
    			}
    		);

        // Idle threads, core ones included, end after 30 seconds, so an unused pool holds no
        // threads.
        sharedExecutorService.allowCoreThreadTimeOut( true );
    }

    // whether the shared pool currently has any live threads
    boolean hasPoolThreads()
    {
        return sharedExecutorService.getPoolSize() > 0;
    }

    public int getSharedThreadCount()
    {
        // This is the configured count when the pool is enabled, and 1 when it is disabled.
        return sharedExecutorService.getCorePoolSize();
    }

    /**
     * Method which will assess cases in a queue using the most 
     * appropriate mechanism (using a shared thread pool, or using
     * the current thread if the shared thread pool is not in use)
     * 
     * The method sets the maximum number of shared threads to use, based
     * on the configuration provided during startup. This provides the facility to reconfigure 
     * the number of threads in use without having to restart the server.
     */
    public void executeBatch(
    	BatchSession session, 
    	CaseWriter           caseWriter,
    	JSONWriter           writer,
    	Queue<BatchCase>     queue,
        PolicyModelAssessorResource assessor,
        InterviewRulebase          interviewRulebase, 
        String                 locale,
        AssessConfig assessConfig
    )
    {
        // always check for the current configuration every time a batch is sent
        setMaxSharedThreadCount( configProvider.getRuntimeConfiguration().getBatchSharedThreadCount() );

        BatchCase batchCase;

        // Use the shared pool when the feature is ON and the batch is large enough
        
        if( queue.size() >= SHARED_POOL_JOB_THRESHOLD 
            && this.isSharedPoolEnabled() )
        {
            // Keeps the input order for output while the workers drain the original queue.
            Queue<BatchCase> writeQueue = new LinkedList<BatchCase>();

            for( BatchCase queuedCase : queue )
            {
                // Every latch must be set before any worker starts, because workers count it down
                // and the writer waits on it.
                queuedCase.setLatch( new CountDownLatch( 1 ) );
                writeQueue.add( queuedCase );
            }

            // Queue in parallel on the thread pool.
            
            for( int idx=0; idx < this.getSharedThreadCount(); idx++ )
            {
                BatchWorker worker = new BatchWorker( queue, assessor, interviewRulebase, locale, assessConfig, sharedExecutorService );
                worker.queueForWork();
            }

            // Write the output serially, in the order the cases were queued.

            while( (batchCase = writeQueue.poll()) != null )
            {
                // latch should be non-null
                
                try
                {
                    // Blocks until this case has been assessed. Output stays in input order even
                    // when later cases finish first.
                    batchCase.getLatch().await();
                }
                catch( Exception ex )
                {
                	// The case is still written, with an error attached, and it may not have been
                	// assessed.
                	batchCase.addErrorEvent( new BatchAssessErrorEvent( "global", batchCase.getId(), ex.getMessage() ) );
                }

                if( batchCase.wasProcessed() )
                {
                	session.incrementCasesProcessed();
                }

                caseWriter.writeCase( writer, batchCase );
            }
        }
        else
        { // shared pool is disabled or the work queue is small enough for serial execution

            // Drains the queue on the caller's thread, so the queue is empty when this returns.
            while( (batchCase = queue.poll()) != null )
            {
            	assessor.processCase( batchCase, interviewRulebase, locale, assessConfig );

            	if( batchCase.wasProcessed() )
            	{
            		session.incrementCasesProcessed();
            	}
            	
                caseWriter.writeCase( writer, batchCase );
            }
        }
    }
	
    /**
     * Defines the "job" for each worker thread - pulling cases off the
     * queue, assessing them and releasing each case's latch.
     *  
     * The worker stops when the queue is empty. After working for 100
     * milliseconds it resubmits itself to the thread pool instead of
     * continuing on the same run.
     */
    static class BatchWorker implements Runnable
    {
    	final Queue<BatchCase> queue;
        final InterviewRulebase   interviewRulebase;
        final String          locale;
        final AssessConfig    assessConfig;
    	final ExecutorService     executorService;
    	final PolicyModelAssessorResource assessor;

        BatchWorker
        ( 
            Queue<BatchCase> queue, 
            PolicyModelAssessorResource assessor,
            InterviewRulebase interviewRulebase, 
            String        locale,
            AssessConfig  assessConfig,
            ExecutorService executorService 
        )
        {
            this.queue           = queue;
            this.interviewRulebase      = interviewRulebase;
            this.locale          = locale;
            this.assessConfig    = assessConfig;
            this.executorService = executorService;
            this.assessor        = assessor;
        }

        void queueForWork()
        {
            executorService.submit( this );
        }

        @Override
        public void run()
        {
            // how long before thread surrenders back to the pool.
            long endWorkSlice = System.currentTimeMillis() + 100;

            // The slice is checked only between cases. A long case runs to completion even if it
            // overruns the 100 ms.
            while( System.currentTimeMillis() < endWorkSlice )
            {
                BatchCase batchCase = null;
                
                // Polling is synchronized on the queue because several workers share it, so the
                // queue itself need not be thread-safe.
                synchronized( queue )
                {
                    batchCase = queue.poll(); 
                }


                if( batchCase == null )
                {
                    // queue is empty, quit.
                    return;
                }

                try
                {
                	assessor.processCase( batchCase, interviewRulebase, locale, assessConfig );
                }
                finally
                {
                    // Counted down in finally so the writer thread is released even if processCase
                    // throws.
                    batchCase.getLatch().countDown();
                }

            }
            
            // Goes to the back of the pool queue, behind workers already waiting there.
            try
            {
                queueForWork();
            }
            catch( RejectedExecutionException ex )
            {
                // The pool no longer accepts work; carry on with the remaining cases on a new thread.
                new Thread( this, "IA-Batch" ).start();
            }
        }
    }
	
}
