/*
 * Stand-in for the store's billing service: nothing can be bought here, so it answers unpaid.
 * Only a test's own call to setPaidForTest may make it answer paid.
 */
package org.pelrinix.stamp2.stubs;

public class clsBilling {

	private static boolean paid = false;

	public static boolean buy(String itemcd) {
		return paid;
	}

	public static void setPaidForTest(boolean _paid) {
		paid = _paid;
	}
}
