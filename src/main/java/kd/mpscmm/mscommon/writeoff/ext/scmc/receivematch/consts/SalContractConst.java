package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.consts;

/**
 * 销售合同常量
 */
public class SalContractConst {

    /**
     * 单据标识 conm_salcontract
     */
    public static final String SALCONTRACT_DT = "conm_salcontract";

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
     * 应收单/合同 款项类型
     */
    public static final String SALLDETAILID = "sallDetailId";
}
