/*
 * Stand-in for kohii's Scope (kohii is not served in a working form; see README).
 */
package kohii.v1.core;

public enum Scope {
    /** The target manager only. */
    MANAGER,
    /** Every manager. */
    GLOBAL
}
