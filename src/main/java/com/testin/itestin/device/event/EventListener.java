/*
 * Receives each Event that EventDetector recognises, called on the detector's reader thread.
 */
package com.testin.itestin.device.event;

public interface EventListener {
	void handleEvent(Event event);
}
