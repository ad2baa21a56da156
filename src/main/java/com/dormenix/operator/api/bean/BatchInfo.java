/*
 * Batch record with an id, a name, a batch code and a QR code. It keeps a deprecated name field
 * alongside them.
 */
package com.dormenix.operator.api.bean;

import android.support.annotation.NonNull;

public class BatchInfo {

    public int id;
    public String name;
    public String produceBatchCode;

    // Compat (deprecated)
    @Deprecated
    public String produceBatchName;
    public String qrCode;

    /**
     * The output leaves out qrCode and the deprecated produceBatchName.
     */
    @Override
    @NonNull
    public String toString() {
        return String.format("id=%d name=%s produceBatchCode=%s",
                this.id,
                this.name,
                this.produceBatchCode
        );
    }
}
