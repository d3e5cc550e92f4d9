/*
 * Stand-in for the push service's registration: no push service can be reached here,
 * so it makes the registration id itself.
 */
package org.pelrinix.stamp2.stubs;

import java.util.UUID;

public class clsPushReg {

	public static String register() {
		return "reg-" + UUID.randomUUID();
	}
}
