/*
 * Holds one shared registry that maps function codes to handlers, filled by register calls and
 * read back by code.
 */
package com.miraria.protocol;

import java.util.HashMap;

public class ProtocolHandlerMgr {

	private static ProtocolHandlerMgr m_instance = new ProtocolHandlerMgr();

	public static ProtocolHandlerMgr getInstance() {
		return m_instance;
	}
	
	private HashMap<Integer , IProtocolHandler> m_hmProtocolHandlerHex = new HashMap<Integer, IProtocolHandler>();

	public void registerProtocolHandlerHex(int _iFunctionCode,IProtocolHandler _oProtocolHandler) {
		// Registering a code twice replaces the earlier handler.
		m_hmProtocolHandlerHex.put(_iFunctionCode, _oProtocolHandler);
	}
	
	public IProtocolHandler getProtocolHandlerHex(int _iFunctionCode) {
		// Returns null for a code with no handler.
		return m_hmProtocolHandlerHex.get(_iFunctionCode);
	}

}
