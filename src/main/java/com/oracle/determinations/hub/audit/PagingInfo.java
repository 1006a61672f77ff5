package com.oracle.determinations.hub.audit;

/**
 * One page of audit entries, with the links to the pages before and after it. snapshot is the
 * id of the newest entry when the paging started, so that the pages stay stable while entries
 * are added; fraction is where a short page starts within its limit.
 */
public class PagingInfo {

    private int limit;
    private int offset;
    private int fraction;
    private int snapshot;
    private boolean hasNext;
    private int nextOffset;
    private int nextLimit;
    private boolean hasPrevious;
    private int previousOffset;
    private int previousLimit;
    private int previousFraction;

    public PagingInfo(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getFraction() {
        return fraction;
    }

    public void setFraction(int fraction) {
        this.fraction = fraction;
    }

    public int getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(int snapshot) {
        this.snapshot = snapshot;
    }

    public boolean getHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
    }

    public int getNextLimit() {
        return nextLimit;
    }

    public void setNextLimit(int nextLimit) {
        this.nextLimit = nextLimit;
    }

    public boolean getHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public int getPreviousOffset() {
        return previousOffset;
    }

    public void setPreviousOffset(int previousOffset) {
        this.previousOffset = previousOffset;
    }

    public int getPreviousLimit() {
        return previousLimit;
    }

    public void setPreviousLimit(int previousLimit) {
        this.previousLimit = previousLimit;
    }

    public int getPreviousFraction() {
        return previousFraction;
    }

    public void setPreviousFraction(int previousFraction) {
        this.previousFraction = previousFraction;
    }
}
