/*
 * Hooks for logging unknown parameters; init and LogUnknown have empty bodies, so calls to them
 * have no effect.
 */
package com.norbevia.caf.logging;

import com.norbevia.caf.common.CAFException;

import java.sql.Connection;
import java.sql.Statement;

public class CAFUnknownParam {
	private static final boolean loggingOn = false;
	private static Connection connection;
	private static Statement st;
	
	public static void init () throws CAFException {
	}
	static public void LogUnknown(String param, String value, String query) throws CAFException{
	}
}
