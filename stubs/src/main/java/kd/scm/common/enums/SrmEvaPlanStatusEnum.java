// Replacement of the shared supply-chain library: evaluation plan bizstatus letters.
package kd.scm.common.enums;

public enum SrmEvaPlanStatusEnum {
    SCORED("C"), TRIALED("D"), APPROVED("E"), ENDED("F");

    private final String value;

    SrmEvaPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
