package standin;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the push SDK's service: it broadcasts a client id (action 10002) or a message's
 * payload (action 10001) to the app the way the SDK does.
 */
public class PushService {
    public static final String ACTION = "com.igexin.sdk.action.YOUR_APP_ID";

    public static void sendClientId(Context context, String clientId) {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", clientId));
    }

    public static void sendPayload(Context context, String json) {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName())
                .putExtra("action", 10001).putExtra("payload", json.getBytes(StandardCharsets.UTF_8)));
    }
}
