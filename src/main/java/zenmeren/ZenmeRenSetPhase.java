package zenmeren;

/**
 * This class specifies the current phase of a Test-Set request.
 */
public class ZenmeRenSetPhase {

    // set phases
    private int setPhaseValue;                                  // current phase
    /**
     * Neither the constructors nor setPhase check the value; groups receive whatever int is
     * stored.
     */
    public static final int PHASE_TEST_SET      = 1;            // set/test phase
    public static final int PHASE_COMMIT        = 2;            // commit phase
    public static final int PHASE_UNDO          = 3;            // undo of a commit
    public static final int PHASE_CLEANUP       = 4;            // cleanup after commit

    /**
     * Defaults to the test set phase.
     */
    public ZenmeRenSetPhase()
    {
        setPhaseValue = PHASE_TEST_SET;
    }

    public ZenmeRenSetPhase( int phase )
    {
        setPhaseValue = phase;
    }

    public void setPhase( int phase )
    {
        setPhaseValue = phase;
    }

    public int getPhase()
    {
        return setPhaseValue;
    }
}
