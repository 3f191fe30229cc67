/*
 * Declares waits and a start check for coordinating cluster members, each reporting its outcome as
 * a boolean.
 */
package com.pb.spectrum.common.repository.external;

import java.util.concurrent.TimeUnit;

public interface ServerClusterMemberSync {
    boolean waitForMember(String target, int secondsToWait);
    boolean waitStartCompleted(int ordinal, TimeUnit unit);
    boolean canStart();
    boolean waitCompleted(int ordinal, TimeUnit unit);
}
