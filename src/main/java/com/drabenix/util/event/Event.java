package com.drabenix.util.event;

/**
 * This interface is to be implemented by any objects that represent an event.
 * These objects should primarily be passed around between active and passive
 * event objects.
 */
public interface Event
{
	/**
	 * This method is used to return an integer representation of the event
	 * information, and should be structured as follows: the first two bytes of
	 * the integer are reserved for user information and the last two bytes are
	 * reserved for the actual event code.
	 */
	public int getEventCode();

	/**
	 * This method is used to return a string based representation of the event.
	 */
	public String getEventString();
}
