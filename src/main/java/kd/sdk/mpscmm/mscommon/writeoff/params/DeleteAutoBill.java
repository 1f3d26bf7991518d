/*
 * Holds a mutable list of generated bills. Callers add entries through the returned list because
 * there is no setter.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 反核销时一条核销记录需要删除的自动生成单据
 */
public class DeleteAutoBill implements Serializable {

    private static final long serialVersionUID = -2213850431719480514L;

    /**
     * Starts empty and is never reassigned, so getAutoBillConfigs never returns null.
     */
    private List<AutoBillConf> autoBillConfigs = new ArrayList<>(4);

    public List<AutoBillConf> getAutoBillConfigs() {
        return autoBillConfigs;
    }
}
