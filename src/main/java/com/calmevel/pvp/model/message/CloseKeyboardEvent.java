package com.calmevel.pvp.model.message;

/**
 * Asks the chat screen to hide the keyboard and the panel under the input.
 */
public class CloseKeyboardEvent {
}
