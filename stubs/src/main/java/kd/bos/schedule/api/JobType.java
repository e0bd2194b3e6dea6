// Stand-in for the Cosmic host's JobType: the kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
