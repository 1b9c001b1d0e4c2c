// Stand-in for Firebase's instance-id service (a Robolectric shadow of FirebaseInstanceId, registered in robolectric.properties), used by the tests and the start command.
package com.app.unito.standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.UUID;

/**
 * The instance-id service can't be reached from the host, so the app's request for its push token
 * would never be answered. This one answers as the service does: with the id and push token of
 * this installation, made on the first request and kept until the app is installed anew.
 */
@Implements(FirebaseInstanceId.class)
public class StandInInstanceId {
    private static String id, token;

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            id = UUID.randomUUID().toString().substring(0, 11);
            token = id + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
        }
        String givenId = id, givenToken = token;
        // The task is complete on return; Firebase's completes later, once the service answers.
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return givenId;
            }

            @Override
            public String getToken() {
                return givenToken;
            }
        });
    }

    /** Each test installs the app anew. */
    @Resetter
    public static void reset() {
        id = null;
        token = null;
    }
}
