package com.calmevel.pvp.model.message;

/**
 * Asks the chat list to scroll to the newest message.
 */
public class SmoothPrivateLetterEvent {
}
