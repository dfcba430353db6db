package net.selroria.purchase;

/**
 * The codes that PurchaseBase.onError reports, one for each step that can fail.
 */
public class PurchaseErrorCode {
    public static final int ERROR_PURCHASE_INITIALIZE_FAIL = 1;
    public static final int ERROR_PURCHASE_GETREMAINTRANSACTION_FAIL = 2;
    public static final int ERROR_PURCHASE_QUERY_SKU_FAIL = 3;
    public static final int ERROR_PURCHASE_CONSUME_FAIL = 4;
    public static final int ERROR_PURCHASE_PURCHASE_FAIL = 5;
}
