package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 传给插件的核销对象参数。
 */
public class WriteOffObjectArgs {

    private final WriteOffObjectBase writeOffObject;

    public WriteOffObjectArgs(WriteOffObjectBase writeOffObject) {
        this.writeOffObject = writeOffObject;
    }

    public WriteOffObjectBase getWriteOffObject() {
        return writeOffObject;
    }
}
