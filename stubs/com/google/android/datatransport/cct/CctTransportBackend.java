// Stand-in for the Firebase telemetry transport (com.google.android.datatransport:transport-backend-cct),
// which sends events to Google's servers. Only the request and response types and the fields the
// project reads; nothing here opens a connection.
package com.google.android.datatransport.cct;

import com.google.android.datatransport.cct.internal.BatchedLogRequest;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.net.URL;

public final class CctTransportBackend {
    /** Private in the real library, as is readTimeout. It is the DataEncoder JsonDataEncoderBuilder.build() makes. */
    public final JsonDataEncoderBuilder.Encoder dataEncoder;
    public final int readTimeout;

    public CctTransportBackend(JsonDataEncoderBuilder.Encoder dataEncoder, int readTimeout) {
        this.dataEncoder = dataEncoder;
        this.readTimeout = readTimeout;
    }

    public static final class HttpRequest {
        public final URL url;
        public final BatchedLogRequest requestBody;
        public final String apiKey;

        public HttpRequest(URL url, BatchedLogRequest requestBody, String apiKey) {
            this.url = url;
            this.requestBody = requestBody;
            this.apiKey = apiKey;
        }
    }

    public static final class HttpResponse {
        public HttpResponse(int code, URL redirectUrl, long nextRequestMillis) {
        }
    }
}
