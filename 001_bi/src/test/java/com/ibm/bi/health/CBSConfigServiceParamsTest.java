/*
 * Checks that parseCBS returns the boolean value of the parameter whose name attribute matches,
 * picking the right one of two parameters with opposite values.
 */
package com.ibm.bi.health;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CBSConfigServiceParamsTest {

	@Test
	public void parseCBSGivesTheNamedParametersValue() {
		CBSConfigServiceParams params = new CBSConfigServiceParams();
		String cbs = "<parameters><parameter name=\"cmIsEnabled\"><value>false</value></parameter>"
				+ "<parameter name=\"qsIsEnabled\"><value>true</value></parameter></parameters>";
		assertTrue(params.parseCBS(cbs, "qsIsEnabled"));
		assertFalse(params.parseCBS(cbs, "cmIsEnabled"));
	}
}
