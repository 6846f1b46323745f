// Replacement of the shared supply-chain library: bill audit status letters.
package kd.scm.common.enums;

public enum SrmSupplierStatusEnum {
    AUDIT("C");

    private final String value;

    SrmSupplierStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
