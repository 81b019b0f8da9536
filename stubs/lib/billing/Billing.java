/*
 * Stand-in for the app store's billing service, which can't be had here. Every purchase is
 * refused: it answers unpaid unless a test's own call to setPaid says otherwise.
 */
package billing;

public final class Billing
{
    private static boolean paid = false;

    private Billing()
    {
    }

    /**
     * Asks to buy the product; true only when the purchase went through.
     */
    public static boolean purchase(String productId)
    {
        return paid;
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean value)
    {
        paid = value;
    }
}
