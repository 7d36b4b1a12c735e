/*
 * Plays the IRC server for the tests: a loopback listener on a free port accepts the client, and
 * the lines are read and written as ISO-8859-1 so each byte maps to one char. A test calls start,
 * then dial or connect, which fill the Setup fields, press Connect and accept the socket; join
 * then opens a channel window. Input reaches the program through its own AWT handlers via press
 * and type. waitFor polls fields that the client updates on its own threads.
 */
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the IRC server on 127.0.0.1 (port 0) and drives Jatoro through its own event handlers.
 */
class Harness {
    ServerSocket listener;
    Socket socket;
    BufferedReader in;
    PrintStream out;

    Harness() throws Exception {
        // Port 0 picks a free port; dial reads it back with getLocalPort.
        listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Five seconds without a client dialling makes accept throw rather than hang.
        listener.setSoTimeout(5000);
    }

    /** Starts the program as a user does, through Jatoro.main, and returns its applet. */
    static Jatoro start() throws Exception {
        // Creates the log and l folders that the program's log files go into.
        for (String dir : new String[] {"log", "l"}) {
            new File(dir).mkdirs();
        }
        // Frames that are already open are recorded, so the new window can be told apart; its
        // first component is taken as the applet.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        Jatoro.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (!before.contains(f)) {
                return (Jatoro) f.getComponent(0);
            }
        }
        throw new AssertionError("Jatoro.main opened no window");
    }

    void accept() throws Exception {
        socket = listener.accept();
        // Bounds each read in next at five seconds.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        out = new PrintStream(socket.getOutputStream(), true, "ISO-8859-1");
    }

    /** Fills the Setup card, presses Connect and reads the client's greeting up to USER. */
    void dial(Jatoro app, String nick) throws Exception {
        app.serverField.setText("127.0.0.1");
        app.portField.setText(String.valueOf(listener.getLocalPort()));
        app.nickField.setText(nick);
        app.userNameField.setText("user");
        app.realNameField.setText("Real Name");
        press(app.connectButton, null);
        accept();
        // Skips the PASS and NICK lines and stops at USER.
        expect("USER ");
    }

    /** Dials and answers with the server's welcome. */
    void connect(Jatoro app, String nick) throws Exception {
        dial(app, nick);
        send(":srv 001 " + nick + " :Welcome");
        // serverName becomes non-null once the client has handled the 001 reply.
        waitFor("welcome", () -> app.ircConnection.serverName != null);
    }

    /** The server tells us that we joined; returns the window that opens. */
    ChatWindow join(Jatoro app, String channel) throws Exception {
        send(":" + app.ircConnection.getNick() + "!~user@localhost JOIN :" + channel);
        // The window must exist and also be the current one before the join counts as handled.
        waitFor("window " + channel, () -> window(app, channel) != null && window(app, channel) == app.currentChannel);
        return window(app, channel);
    }

    void send(String line) {
        // IRC lines end in CRLF, which println would not always write.
        out.print(line + "\r\n");
        out.flush();
    }

    String next() throws Exception {
        String line = in.readLine();
        if (line == null) {
            throw new AssertionError("connection closed");
        }
        return line;
    }

    String expect(String start) throws Exception {
        // Lines that don't match are dropped. The loop ends on a match, on a closed connection, or
        // when the read times out.
        for (;;) {
            String line = next();
            if (line.startsWith(start)) {
                return line;
            }
        }
    }

    static void press(Component c, Object arg) throws Exception {
        // invokeAndWait runs the ACTION_EVENT on the AWT event thread and returns after the
        // handler has run.
        EventQueue.invokeAndWait(() -> c.postEvent(new Event(c, Event.ACTION_EVENT, arg)));
    }

    /** Types a line into the input field and presses Enter. */
    static void type(Jatoro app, String line) throws Exception {
        app.inputField.setText(line);
        // The line also goes in as the event argument.
        press(app.inputField, line);
    }

    static ChatWindow window(Jatoro app, String name) {
        for (int i = 0; i < app.channels.size(); i++) {
            ChatWindow w = (ChatWindow) app.channels.elementAt(i);
            if (w.getName().equals(name)) {
                return w;
            }
        }
        return null;
    }

    static void shows(ChatWindow w, String text) throws Exception {
        waitFor(w.getName() + " showing " + text, () -> w.outputArea.getText().contains(text));
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Polls every 20 ms. fail throws, which ends the loop after five seconds.
            Thread.sleep(20);
        }
    }
}
