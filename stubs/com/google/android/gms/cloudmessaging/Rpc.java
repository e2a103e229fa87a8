// Stand-in for play-services-cloud-messaging (com.google.android.gms:play-services-cloud-messaging),
// the channel Firebase messaging uses to reach Play services. This host has no Play services, so
// every request fails as the real Rpc fails without them.
package com.google.android.gms.cloudmessaging;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class Rpc {
    public Task<Bundle> send(Bundle data) {
        return Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE"));
    }
}
