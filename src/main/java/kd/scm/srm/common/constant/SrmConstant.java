/*
 * Holds field-key constants for the qualification-review bill's admission-node entry and its node
 * field.
 */
package kd.scm.srm.common.constant;

/**
 * SRM 常量
 */
public class SrmConstant {

    /** 资质审查单的准入节点分录 */
    public static final String ENTRY_NODE = "entry_node";

    /** 准入节点字段 */
    public static final String ACCESS_NODE = "accessnode";

    private SrmConstant() {
    }
}
