/*
 * Enum of four constants: DISCONNECT plus UDP, BLUETOOTH and RTC.
 */
package com.zenrimex.network;

public enum ConnectionType {
    DISCONNECT, UDP, BLUETOOTH, RTC
}
