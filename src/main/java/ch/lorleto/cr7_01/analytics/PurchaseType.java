/*
 * Purchase kinds whose toString returns a lowercase label, which getEvarsList writes into the
 * purchase type slot.
 */
package ch.lorleto.cr7_01.analytics;

public enum PurchaseType {

    SINGLE("single"),
    SUBSCRIPTION("subscription"),
    FREE("free"),
    EXTERNAL("external");

    String _purchaseType;

    PurchaseType(String purchaseType) {
        _purchaseType = purchaseType;
    }

    @Override
    public String toString() {
        return _purchaseType;
    }
}
