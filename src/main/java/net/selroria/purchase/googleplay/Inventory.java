package net.selroria.purchase.googleplay;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query found: the owned purchases and the details of the SKUs asked for.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    private final List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();

    void addPurchase(Purchase purchase) { mPurchases.add(purchase); }
    void addSkuDetails(SkuDetails details) { mSkuDetails.add(details); }

    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchases); }
    public List<SkuDetails> getAllSkuDetails() { return new ArrayList<SkuDetails>(mSkuDetails); }
}
