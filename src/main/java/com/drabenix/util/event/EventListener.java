package com.drabenix.util.event;

/**
 * Receives the events of the notifiers it is added to.
 */
public interface EventListener
{
	void notifyChangeEvent(EventNotifier notifier, Event event);
}
