// Stand-in for the host platform: when a background job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
