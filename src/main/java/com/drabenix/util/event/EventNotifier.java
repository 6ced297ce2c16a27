package com.drabenix.util.event;

/**
 * Sends events to the listeners added to it.
 */
public interface EventNotifier
{
	void addEventListener(EventListener eventListener);

	void removeEventListener(EventListener eventListener);

	void notifyEventListeners(Event event);
}
