/*
 * Defines two public string constants that other code uses as lookup keys.
 */
package qiku.xtime.carrier;

public class CarrierKeys {
	public static final String CARRIER = "carrier";
	public static final String EX_COOP_PRODUCT = "ex_coop_product";
}
