/**
 * Stand-in for the QQ sign-in service, which is not rebuilt: every verification is refused. Only
 * a test's own call to acceptForTest makes it accept.
 */
public final class LoginChecker {
    private static boolean accepting;

    private LoginChecker() {
    }

    public static LoginChecker forAccount(XConnection midlet) {
        return new LoginChecker();
    }

    /** Answers whether the service accepted the QQ number: always refused here. */
    public boolean verify(byte kind, byte step, String qq, int power) {
        return accepting;
    }

    /** For tests only: makes later verifications accept (true) or refuse (false). */
    public static void acceptForTest(boolean accept) {
        accepting = accept;
    }
}
