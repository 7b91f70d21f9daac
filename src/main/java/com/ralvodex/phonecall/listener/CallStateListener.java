package com.ralvodex.phonecall.listener;

/**
 * Receives the phone's call events; PhoneCallModule hands each one on to the JS callback.
 */
public interface CallStateListener {

    void pickUp();

    void hangUp();

    void ringing();

    void callingTime(long sec);

    void recordsDidChange();
}
