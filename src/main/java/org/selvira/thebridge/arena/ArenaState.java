package org.selvira.thebridge.arena;

/**
 * Runtime state of an arena - everything that changes while the server runs. The static setup
 * lives in {@link Arena} and is checked via {@link Arena#getProblems(boolean)}.
 */
public enum ArenaState {

    /** Not playable. */
    DISABLED,
    /** Ready, players can join. */
    WAITING,
    /** Countdown running, players may still join. */
    STARTING,
    /** Match running. */
    IN_GAME,
    /** Match is ending. */
    ENDING,
    /** Map is being reset. */
    RESETTING;

    /**
     * May the arena change from this state to {@code next}?
     */
    public boolean canChangeTo(ArenaState next) {
        // The only way out of IN_GAME is ENDING, then RESETTING, then WAITING or DISABLED. A
        // running match cannot be disabled directly.
        switch (this) {
            case DISABLED:
                return next == WAITING;
            case WAITING:
                return next == STARTING || next == DISABLED;
            case STARTING:
                return next == WAITING || next == IN_GAME || next == DISABLED;
            case IN_GAME:
                return next == ENDING;
            case ENDING:
                return next == RESETTING;
            case RESETTING:
                return next == WAITING || next == DISABLED;
            // Unreachable for the current constants. A new constant needs a case here, or setState
            // can never move it.
            default:
                return false;
        }
    }

    /**
     * May players join right now? True in {@code WAITING} and {@code STARTING} - during the
     * countdown the arena stays open for late joiners.
     */
    public boolean isJoinable() {
        return this == WAITING || this == STARTING;
    }

    /** Is a match currently in progress? */
    public boolean isMatchRunning() {
        // STARTING counts as both running and joinable.
        return this == STARTING || this == IN_GAME || this == ENDING;
    }
}
