/*
 * Holds thresholds derived from the double precision at 1.0: its square and fourth roots and their
 * reciprocals.
 */
package kotlin.math

internal object Constants {
    @JvmField val LN2 = ln(2.0)
    @JvmField val epsilon = Math.ulp(1.0)
    @JvmField val taylor_2_bound = sqrt(epsilon)
    @JvmField val taylor_n_bound = sqrt(taylor_2_bound)
    @JvmField val upper_taylor_2_bound = 1 / taylor_2_bound
    @JvmField val upper_taylor_n_bound = 1 / taylor_n_bound
}
