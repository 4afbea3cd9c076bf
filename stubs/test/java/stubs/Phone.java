// Stand-in for the phone's telephony, which Robolectric lacks: its hidden getITelephony() is
// private static there and hands out no endCall. Phone is the TelephonyManager that the
// application gets, with a call going on; the line from its getITelephony() ends the call by
// setting the call state to IDLE, which reaches the registered listeners.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

public class Phone extends TelephonyManager {
    public Phone(Context context) {
        super(context);
    }

    /** Makes a Phone the application's telephony service, in an outgoing call. */
    public static Phone install(Application application) {
        Phone phone = new Phone(application);
        shadowOf(application).setSystemService(Context.TELEPHONY_SERVICE, phone);
        shadowOf(phone).setCallState(CALL_STATE_OFFHOOK);
        return phone;
    }

    Line getITelephony() {
        return new Line();
    }

    public class Line {
        public boolean endCall() {
            shadowOf(Phone.this).setCallState(CALL_STATE_IDLE);
            return true;
        }
    }
}
