package com.calmevel.pvp.model.my;

/**
 * Posted when a session is saved; screens of the sign-in flow close on it.
 */
public class SessionEvent {
}
