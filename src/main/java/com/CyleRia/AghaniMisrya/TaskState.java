/*
 * Work states; CANCELLED can be set before work starts, and then the work is skipped.
 */
package com.CyleRia.AghaniMisrya;

/** The state of a PlaylistStore's or a PlaylistExpander's work. */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
