/*
 * Collects the messages recorded per bill and the first exception raised during a write-off run.
 * Actions append messages keyed by bill id and record failures here. Later actions call hasError
 * to decide whether to run.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 核销执行结果信息：按单据记录的提示信息及执行中的异常
 */
public class WriteOffExecuteInfo {

    /**
     * Insertion-ordered, so bills appear in the order they were first reported. Each bill's list
     * grows by one entry for every addInfos call that names it, and repeated messages are kept.
     */
    private final Map<Object, List<String>> infos = new LinkedHashMap<>(16);
    private Exception exception;

    public void addInfos(Collection<?> billIds, String info) {
        for (Object billId : billIds) {
            List<String> billInfos = infos.get(billId);
            if (billInfos == null) {
                billInfos = new ArrayList<>(2);
                infos.put(billId, billInfos);
            }
            billInfos.add(info);
        }
    }

    public Map<Object, List<String>> getInfos() {
        return infos;
    }

    /** 记录首个异常，后续动作不再执行 */
    public void addError(Exception e) {
        if (exception == null) {
            exception = e;
        }
    }

    public Exception getException() {
        return exception;
    }

    public boolean hasError() {
        return exception != null;
    }

    @Override
    public String toString() {
        return "infos=" + infos + (exception == null ? "" : ", error=" + exception.getMessage());
    }
}
