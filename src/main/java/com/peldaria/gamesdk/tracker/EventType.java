/*
 * Keys for SensorsTracker's pending models; its removeModel never removes StableStatus.
 */
package com.peldaria.gamesdk.tracker;

public enum EventType {
    Event,
    NA,
    StableStatus,
    profile_set,
    NewUser,
    Login,
}
