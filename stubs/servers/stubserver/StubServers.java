/* Starts the servers' stand-ins (stubs/, see README "Stand-ins") on the ports that stubs/firestore.json and app.properties name. */
package stubserver;

/** One set per process: the tests share it, and main() runs it on its own. */
public class StubServers {
    public static final int ASSISTBOX_PORT = 18081;
    public static final int PHONE_PORT = 18082;
    public static final int OTP_PORT = 18083;
    public static final int SIGNAL_PORT = 18084;

    public static final AssistBoxServer assistBox = new AssistBoxServer();
    public static final PhoneServer phone = new PhoneServer();
    public static final OtpServer otp = new OtpServer();
    public static final SignalServer signal = new SignalServer();

    public static synchronized void start() throws Exception {
        assistBox.start(ASSISTBOX_PORT);
        phone.start(PHONE_PORT);
        otp.start(OTP_PORT);
        signal.start(SIGNAL_PORT);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on 127.0.0.1: AssistBox " + ASSISTBOX_PORT + ", phone " + PHONE_PORT
                + ", OTP " + OTP_PORT + ", signal " + SIGNAL_PORT);
        Thread.currentThread().join();
    }
}
