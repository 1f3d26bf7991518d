/*
 * Holds string keys for the sales-order bill, its scm database route, and the fields of its
 * write-off records: bill and line ids, contract and source bill references, sequence and
 * write-off numbers, and this write-off's amounts on both sides.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.consts;

/**
 * 销售订单常量
 */
public class SalOrderConst {

    /**
     * 单据标识sm_salorder
     */
    public static final String SALORDER_DT = "sm_salorder";

    /**
     * 数据库路由 scm
     */
    public static final String DBKEY_SCM = "scm";

    /**
     * 核销序号
     */
    public static final String WFSEQ = "wfseq";

    /**
     * 核销号
     */
    public static final String WF_NUMBER = "wfnumber";

    /**
     * 记录分录标识
     */
    public static final String RECORD_ENTRY = "entry";

    /**
     * 本方单据ID
     */
    public static final String BILLID = "billid";

    /**
     * 单据编号
     */
    public static final String BILLNO = "billno";

    /**
     * BILLENTRY
     */
    public static final String BILLENTRY = "billentry";

    /**
     * 合同单据ID
     */
    public static final String CONBILLID = "conbillid";

    /** 来源单据类型 */
    public static final String SRCBILLENTITY = "srcbillentity";

    /** 来源单据id */
    public static final String SRCBILLID = "srcbillid";

    /**
     * 本方单据行id
     */
    public static final String BILLENTRYID = "billentryid";

    /**
     * 分录序号
     */
    public static final String ENTRYSEQ = "entryseq";

    /**
     * 对方单据ID
     */
    public static final String ASSBILLID = "assbillid";

    /**
     * 对方单据行id
     */
    public static final String ASSBILLENTRYID = "assbillentryid";

    /**
     * 本次核销金额
     */
    public static final String CURWFAMOUNT = "curwfamount";

    /**
     * 对方本次核销金额
     */
    public static final String ASSCURWFAMOUNT = "asscurwfamount";

    /**
     * 应收单/合同款项类型
     */
    public static final String SALLDETAILID = "sallDetailId";
    
    /**
     * Marker for an adding direction, the counterpart of SUBTRACT.
     */
    public static final String ADD = "add";
    
    /**
     * Marker for a subtracting direction, the counterpart of ADD.
     */
    public static final String SUBTRACT = "subtract";
}
