package com.zalvavio.foundation.drivers.rdma;

/**
 * Callback used by the native RDMA code to expose status information back to the Java code.
 */
public interface RDMAStatusCallback {
    /**
     * Called from native code with a work completion status; RDMACommon.errIdLookup maps it to a
     * name.
     */
    public void rdma_exception_raised(int anErrCode);
}
