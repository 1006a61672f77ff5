package com.oracle.determinations.engine;

/**
 * The Decision Report Filter Result
 */
public class DecisionReportFilterResult {

    /**
     * The constructor is private, so these four are the only instances. Results can be compared
     * with ==, and fromFlags always returns one of them.
     */
    public static final DecisionReportFilterResult UNFILTERED        = new DecisionReportFilterResult(false, false);
    public static final DecisionReportFilterResult SILENT            = new DecisionReportFilterResult(true, false);
    public static final DecisionReportFilterResult INVISIBLE         = new DecisionReportFilterResult(false, true);
    public static final DecisionReportFilterResult SILENT_INVISIBLE  = new DecisionReportFilterResult(true, true);

    private boolean silent;
    private boolean invisible;

    private DecisionReportFilterResult(boolean silent, boolean invisible) {

        this.silent    = silent;
        this.invisible = invisible;
    }


    /**
     * Indicates the filtered object should not be traversed when
     * generating the report
     *
     * @return <code>true</code> for silent objects
     */
    public boolean isSilent() {

        return silent;
    }


    /**
     * Indicates the filtered object should not be displayed in the
     * generated report
     *
     * @return <code>true</code> for invisible objects
     */
    public boolean isInvisible() {

        return invisible;
    }


    /**
     * Returns the {@link DecisionReportFilterResult} for the specified invisible/silent flags.
     *
     * @param silent    the silent flag
     * @param invisible the invisible flag
     *
     * @return the filter for the specified flags
     */
    public static DecisionReportFilterResult fromFlags (boolean silent, boolean invisible) {

        // Each flag pair maps to its shared constant; for example (true, false) gives SILENT.
        if (silent && invisible) {
            return SILENT_INVISIBLE;
        }
        else if (silent && !invisible) {
            return SILENT;
        }
        else if (!silent && invisible) {
            return INVISIBLE;
        }
        else {
            return UNFILTERED;
        }
    }


    /**
     * Returns the filter which is the logical <code>OR</code> of two
     * filter results. An object is therefore silent or invisible if either
     * filter result indicates that behavior.
     *
     * @param otherFilter the other filter to combine with
     *
     * @return a combined filter result
     */
    public DecisionReportFilterResult combine (DecisionReportFilterResult otherFilter) {

        // The two flags are ORed separately, so SILENT combined with INVISIBLE gives
        // SILENT_INVISIBLE, and UNFILTERED leaves the other result unchanged. A null otherFilter
        // throws NullPointerException.
        return fromFlags(isSilent()    || otherFilter.isSilent(),
                         isInvisible() || otherFilter.isInvisible());
    }
}
