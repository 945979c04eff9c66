/*
 * Says which traffic a gate covers and combines two gates' directions into one.
 */
package io.elbetix.llmbridge4j.core.modality;

/**
 * The traffic a gate is active over: {@link #INPUT} (requests), {@link #OUTPUT} (responses and
 * streams), or {@link #BOTH}.
 */
public enum GateDirection {

    /** Requests only. */
    INPUT,

    /** Responses and streams only. */
    OUTPUT,

    /** Requests, responses and streams. */
    BOTH;

    public boolean appliesToInput() {
        // True for INPUT and BOTH; testing against OUTPUT lets BOTH count on either side.
        return this != OUTPUT;
    }

    public boolean appliesToOutput() {
        return this != INPUT;
    }

    /**
     * The direction covering both arguments: equal directions give themselves, any two different
     * ones give {@link #BOTH}.
     */
    public static GateDirection union(GateDirection a, GateDirection b) {
        // For example, union(INPUT, OUTPUT) and union(INPUT, BOTH) both give BOTH.
        return a == b ? a : BOTH;
    }
}
