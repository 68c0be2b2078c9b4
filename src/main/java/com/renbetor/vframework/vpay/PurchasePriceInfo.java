package com.renbetor.vframework.vpay;

/**
 * One product's price as the store reports it; the subscription fields are set only for
 * subscriptions.
 */
public class PurchasePriceInfo {
    public String ProductId;
    public String DisplayPrice;
    public String CurrencyCode;
    public long OriginalPriceAmountMicros;
    public long PriceAmountMicros;
    public boolean IsSubscription = false;
    public String FreeTrialPeriod;
    public String IntroductoryPrice;
    public int IntroductoryPriceCycles;
    public String IntroductoryPricePeriod;
    public String SubscriptionPeriod;
}
