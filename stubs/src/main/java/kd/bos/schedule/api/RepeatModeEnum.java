// Stand-in for the Cosmic host's RepeatModeEnum: how a plan repeats (NONE: runs once at its start time).
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE
}
