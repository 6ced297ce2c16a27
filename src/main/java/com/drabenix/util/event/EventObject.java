package com.drabenix.util.event;

import com.drabenix.util.UnsyncStringBuffer;

import java.io.Serializable;

/**
 * Equality and hashing use only the event code and string. Events of different subclasses with the
 * same code and string compare equal.
 */
public class EventObject implements Event, Serializable
{
	protected final String m_className;

	private final int m_eventCode;

	private final String m_eventString;

	private final String m_description;

	/**
	 * Constructor that takes the event code and the String representation of the
	 * event as its arguments.
	 */
	public EventObject(int eventCode, String eventString)
	{
		// getClass() gives the runtime class, so a subclass's name appears in the description.
		m_className = getClass().getName();

		assert eventString != null : "Error: The parameter 'eventString' may not be NULL.";

		// Initialize the event code.
		m_eventCode = eventCode;

		// Initialize the event string.
		m_eventString = eventString;

		// Create the description string.
		UnsyncStringBuffer buffer = new UnsyncStringBuffer();
		buffer.append(m_className);
		buffer.append("[");
		buffer.append("Code: " + getEventCode());
		buffer.append(" String: " + getEventString());
		buffer.append("]");
		// The description is built once, here. For example, code 5 with string "x" gives the class
		// name followed by "[Code: 5 String: x]", and toString returns it unchanged.
		m_description = buffer.toString();
	}

	/**
	 * This method is used to return an integer representation of the event
	 * information, and should be structured as follows: the first two bytes of
	 * the integer are reserved for user information and the last two bytes are
	 * reserved for the actual event code.
	 */
	public final int getEventCode()
	{
		// Return the event code.
		return m_eventCode;
	}

	/**
	 * This method is used to return a string based representation of the event.
	 */
	public final String getEventString()
	{
		// Return the event string.
		return m_eventString;
	}

	/**
	 * This method is used to return a boolean flag indicating whether the
	 * provided object is equal to the current instance.
	 */
	@Override
	public final boolean equals(Object object)
	{
		boolean isEqual;

		// A null argument or a non-EventObject makes the call or the cast throw. Both cases are
		// caught and treated as unequal.
		try
		{
			// Cast it.
			EventObject otherEventObject = (EventObject) object;

			// Now try the direct comparison.
			if (m_eventCode == otherEventObject.getEventCode()
					&& m_eventString.equals(otherEventObject.getEventString()))
			{
				// Set the flag to true.
				isEqual = true;
			}
			else
			{
				// Set the flag to false.
				isEqual = false;
			}
		}
		catch (Exception exception)
		{
			// Assume unequal.
			isEqual = false;
		}

		// Return the equivalence flag.
		return isEqual;
	}

	/**
	 * This method is used for hashing the instance.
	 */
	@Override
	public final int hashCode()
	{
		// Return the appropriate code.
		return m_eventCode + m_eventString.hashCode();
	}

	/**
	 * This method is used to return a string description of the arguments
	 * contained in this object.
	 */
	@Override
	public final String toString()
	{
		return m_description;
	}
}
