package ads;

/**
 * The test store ("TST", id 3) under the name IapManager uses.
 */
class DefaultBilling extends TestBillingProvider
{
}
