/*
 * Counts cases read and processed in a batch run and times it from start and finish stamps.
 */
package com.oracle.determinations.server.batch;

public class BatchSession {
    private long startTimeMillis = 0;
    private long finishTimeMillis = 0;
    private int casesRead = 0;
    private int casesProcessed = 0;

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setFinishTimeMillis(long finishTimeMillis) {
        this.finishTimeMillis = finishTimeMillis;
    }

    /**
     * Gives 0 unless finish is later than start, such as before the finish is set; start 1000 and
     * finish 4500 give 3500.
     */
    public long getDurationMillis() {
        return (finishTimeMillis > startTimeMillis)
                ? finishTimeMillis - startTimeMillis
                : 0;
    }

    public void incrementCasesRead() {
        ++casesRead;
    }

    public int getCasesRead() {
        return casesRead;
    }

    public void incrementCasesProcessed() {
        ++casesProcessed;
    }

    public int getCasesProcessed() {
        return casesProcessed;
    }

    /**
     * Cases read but not processed; 10 read and 7 processed give 3.
     */
    public int getCasesIgnored() {
        return casesRead - casesProcessed;
    }
}
