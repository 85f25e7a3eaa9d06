package com.quanovo.btchub.common.callbacks;

public interface Checkable {
    /**
     * Reports whether the implementer is ready; each implementer defines readiness.
     */
    public boolean isReady();
}
