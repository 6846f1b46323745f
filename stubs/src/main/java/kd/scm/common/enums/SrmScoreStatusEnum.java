// Replacement of the shared supply-chain library: srm_score and srm_scorerpt bizstatus letters.
package kd.scm.common.enums;

public enum SrmScoreStatusEnum {
    SCORED("D"), TRIALED("E"), UNTRIALED("F"), APPROVED("G"), UNAPPROVED("H"), ENDED("I");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
