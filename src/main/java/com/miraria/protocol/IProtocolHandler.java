/*
 * Contract for code that processes one received message against a protocol instance.
 */
package com.miraria.protocol;

public interface IProtocolHandler {
	void handle(IProtocolInstance _oProtocolInstance,
			IProtocolMsg _oProtocolMsg);
}
