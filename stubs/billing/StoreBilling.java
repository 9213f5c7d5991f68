/*
 * Stand-in for the app store's in-app billing, which cannot be had here. It answers unpaid:
 * only a test's own call to set_paid_for_test makes a purchase go through.
 */
package billing;

public final class StoreBilling {
    private static boolean b_paid = false;

    private StoreBilling() {
    }

    public static void set_paid_for_test(boolean paid) {
        b_paid = paid;
    }

    /** Asks the store to buy the product; true only when it is paid for. */
    public static boolean purchase(String product_id) {
        return b_paid;
    }
}
