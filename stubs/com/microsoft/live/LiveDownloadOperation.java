// Stand-in for the Live SDK's download with its content stream.
package com.microsoft.live;

import java.io.IOException;
import java.io.InputStream;

public class LiveDownloadOperation {
    private final InputStream stream;

    LiveDownloadOperation(InputStream stream) {
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }

    public void cancel() {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
