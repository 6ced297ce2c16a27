package com.drabenix.util.event;

import java.util.ArrayList;
import java.util.List;

public class DefaultEventNotifier implements EventNotifier
{
	/**
	 * Passed to listeners as the event source. It is either this notifier or the object given to
	 * the constructor.
	 */
	private EventNotifier m_eventSource;

	private final List<EventListener> m_listeners;

	/**
	 * While false, notifyEventListeners returns without calling any listener, and those events are
	 * not stored for later.
	 */
	private boolean m_isNotifying;
	/**
	 * Default constructor.
	 */
	public DefaultEventNotifier()
	{
		// Create the list used to contain the listeners.
		m_listeners = new ArrayList<EventListener>();

		// By default, notification is allowed.
		m_isNotifying = true;

		// The default event source is the current instance.
		m_eventSource = this;
	}

	/**
	 * Constructor that specifies an event source.
	 */
	public DefaultEventNotifier(EventNotifier eventSource)
	{
		assert eventSource != null : "Error: The parameter 'eventSource' must not be NULL.";

		// Create the list used to contain the listeners.
		m_listeners = new ArrayList<EventListener>();

		// By default, notification is allowed.
		m_isNotifying = true;

		// The event source must be specified.
		m_eventSource = eventSource;
	}

	/**
	 * Adds the specified event listener to the event object.
	 */
	public final synchronized void addEventListener(
			EventListener eventListener)
	{
		// The listener must be non-NULL.
		assert eventListener != null : "Error: The parameter 'eventListener' must not be NULL.";

		// Add the event listener on the synchronized block.
		m_listeners.add(eventListener);
	}

	/**
	 * Removes the specified event listener from the event object.
	 */
	public final synchronized void removeEventListener(
			EventListener eventListener)
	{
		// A listener added twice is held twice and notified twice. Each remove call takes out only
		// one entry.
		assert eventListener != null : "Error: The parameter 'eventListener' must not be NULL.";

		// Remove the event listener form the list.
		m_listeners.remove(eventListener);
	}

	/**
	 * Removes all event listeners from the event source.
	 */
	public synchronized void removeAllEventListeners()
	{
		// Clear the list that manages the listeners.
		m_listeners.clear();
	}

	/**
	 * This method is used to notify all the event listeners that are
	 * registered with this event source. The method iterates through
	 * all the registered listeners and notifies them.
	 */
	public final void notifyEventListeners(Event event)
	{
		// Make sure the event is not NULL.
		assert event != null : "Error: The parameter 'event' must not be NULL.";

		// Are we allowing notification.
		if (m_isNotifying)
		{
			// Listeners are called on a snapshot taken under the lock. A listener can therefore
			// add or remove listeners during notification without disturbing this loop, and such
			// changes apply from the next event.
			Object[] listenerArray;

			// Get a synchronized copy of the list.
			synchronized (this)
			{
				listenerArray = m_listeners.toArray();
			}

			// Notify all the entries in the list of the change.
			for (int i = 0; i < listenerArray.length; i++)
			{
				((EventListener) listenerArray[i]).notifyChangeEvent(
						m_eventSource, event);
			}
		}
	}

	/**
	 * This method is used to set the notify flag of the instance.
	 */
	public final void setNotifyFlag(boolean notify)
	{
		m_isNotifying = notify;
	}

	/**
	 * This method is used to query whether notification is enabled.
	 */
	public final boolean isNotifying()
	{
		return m_isNotifying;
	}
}
