// Temporary bridge: this type is in the served net.box:boxjavalibv2 2.2.2 (the version BoxAdapter is
// written for) but not in 3.2.1. Delete this file once the build uses boxjavalibv2 2.2.2.
package com.box.boxjavalibv2.interfaces;

import java.io.IOException;

public interface IFileTransferListener {
    void onComplete(String status);

    void onCanceled();

    void onProgress(long bytesTransferred);

    void onIOException(IOException e);
}
