// Stand-in for the sign-in service (account / Facebook login). It never signs in by itself: what the next sign-in answers is decided by a test's own call to setNextResult.
package signin;

import android.app.Activity;

public final class SignInService {

    public interface Listener {
        /** A null token means the sign-in failed or was cancelled. */
        void onResult(Result result);
    }

    public static final class Result {
        public final String token;
        public final String name;
        public final String facebookId;

        Result(String token, String name, String facebookId) {
            this.token = token;
            this.name = name;
            this.facebookId = facebookId;
        }
    }

    private static Result next;
    private static Listener waiting;

    private SignInService() {
    }

    /** Answers the sign-in that is waiting, or else the next one. */
    public static void setNextResult(String token, String name, String facebookId) {
        Result result = new Result(token, name, facebookId);
        Listener listener;
        synchronized (SignInService.class) {
            listener = waiting;
            waiting = null;
            if (listener == null) {
                next = result;
                return;
            }
        }
        listener.onResult(result);
    }

    public static void setNextResult(String token) {
        setNextResult(token, null, null);
    }

    public static void signIn(Activity activity, boolean facebook, Listener listener) {
        Result result;
        synchronized (SignInService.class) {
            result = next;
            next = null;
            if (result == null) {
                waiting = listener;
                return;
            }
        }
        listener.onResult(result);
    }
}
