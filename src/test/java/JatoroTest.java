import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job of the program, run from Jatoro.main against a server played on 127.0.0.1,
 * then the rules of the server messages that the jobs rest on.
 */
public class JatoroTest extends Harness {
    static Jatoro app;

    public JatoroTest() throws Exception {
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        app = start();
    }

    @After
    public void disconnect() throws Exception {
        app.connected = false;
        if (app.ircConnection != null) {
            press(app.connectButton, null);
        }
        app.isonField.setText("");
        app.channelsField.setText("");
        listener.close();
    }

    static String tabs(Jatoro jatoro) {
        Vector labels = new Vector();
        for (Component c : jatoro.buttonPanel.getComponents()) {
            labels.addElement(((Button) c).getLabel().trim());
        }
        return labels.toString();
    }

    /** What the client writes for text: ISO-2022-JP, without the closing ESC ( B. */
    static String jis(String text) throws Exception {
        String wire = new String(text.getBytes("ISO-2022-JP"), "ISO-8859-1");
        return wire.endsWith("\u001b(B") ? wire.substring(0, wire.length() - 3) : wire;
    }

    @Test
    public void startOpensTheWindowAndLogsLimbo() throws Exception {
        Jatoro fresh = start();
        assertEquals("Connect", fresh.connectButton.getLabel().trim());
        assertEquals("[Setup, Limbo]", tabs(fresh));
        assertTrue(fresh.inputField.isShowing() && fresh.infoLabel.isShowing());
        String logFile = fresh.limboChannel.logFileName;
        assertTrue(logFile, logFile.matches("log/Limbo\\d{14}\\.log"));
        assertEquals("log file : " + logFile, fresh.infoLabel.getText());
        assertTrue(new String(Files.readAllBytes(Paths.get(logFile))).contains("Limbo window started at"));
        ((Frame) fresh.getParent()).dispose();
    }

    @Test
    public void setupCardConnectsAndDisconnectSavesTheChannels() throws Exception {
        app.serverField.setText("127.0.0.1");
        app.portField.setText(String.valueOf(listener.getLocalPort()));
        app.passwordField.setText("secret");
        app.nickField.setText("bob+");
        app.userNameField.setText("user");
        app.realNameField.setText("Real Name");
        press(app.connectButton, null);
        accept();
        assertEquals("PASS secret", next());
        String nick = next();
        assertTrue(nick, nick.matches("NICK bob\\d{4}"));
        assertEquals(nick.substring(5), app.nickField.getText());
        assertEquals("USER user JatoroServer1 JatoroServer2 :Real Name", next());
        assertEquals("Disconnect", app.connectButton.getLabel());
        send(":srv 001 me :Welcome");
        join(app, "#save");

        IrcConnection reader = app.ircConnection;
        String info = app.infoLabel.getText();
        press(app.connectButton, null);
        assertEquals("QUIT :Jatoro", next());
        assertNull(in.readLine());
        reader.join(5000);
        assertEquals(info, app.infoLabel.getText());
        assertEquals("#save ", app.channelsField.getText());
        assertEquals("[Setup, Limbo]", tabs(app));
        assertTrue(new File("l/#save.l").exists());
        assertTrue(app.setupPanel.isVisible());
        assertEquals("Connect", app.connectButton.getLabel());

        app.passwordField.setText("");
        app.nickField.setText(" ");
        press(app.connectButton, null);
        accept();
        nick = next();
        assertTrue(nick, nick.matches("NICK [a-z]\\d{4}"));
        press(app.connectButton, null);

        app.portField.setText("none");
        press(app.connectButton, null);
        assertTrue(app.infoLabel.getText().startsWith("Server connect error"));
        assertNull(app.ircConnection);
    }

    @Test
    public void endOfMotdJoinsTheChannelsField() throws Exception {
        connect(app, "me");
        app.channelsField.setText("#one notachannel #two");
        send(":srv 376 me :End of MOTD");
        assertEquals("JOIN :#one", next());
        assertEquals("JOIN :#two", next());
    }

    @Test
    public void channelWindowsFollowTheServer() throws Exception {
        connect(app, "me");
        ChatWindow win = join(app, "#win");
        assertEquals("[Setup, Limbo, #win]", tabs(app));
        send(":srv 353 me = #win :@me ann");
        waitFor("names", () -> Arrays.asList(win.nickList.getItems()).equals(Arrays.asList("me@ 0", "ann 0")));
        send(":ann!~ann@h TOPIC #win :hello world");
        waitFor("title", () -> app.statusLabel.getText().equals(" #win hello world"));

        ChatWindow other = join(app, "#other");
        send(":ann!~ann@h PRIVMSG #win :psst");
        waitFor("unread count", () -> win.getTabButton().getLabel().equals("#win 1"));
        press(win.getTabButton(), null);
        assertEquals(win, app.currentChannel);
        assertEquals("   #win   ", win.getTabButton().getLabel());
        type(app, "");
        assertEquals(other, app.currentChannel);
    }

    @Test
    public void typedTextAndSlashCommandsGoToTheServer() throws Exception {
        connect(app, "me");
        ChatWindow talk = join(app, "#talk");
        type(app, "hello there");
        assertEquals("PRIVMSG #talk :hello there", next());
        String[][] commands = {
            {"/me waves", "PRIVMSG #talk :\u0001ACTION waves\u0001"},
            {"/topic new one", "TOPIC #talk :new one"},
            {"/topic", "TOPIC #talk"},
            {"/w", "WHO #talk"},
            {"/i ann", "WHOIS ann"},
            {"/ii ann", "WHOIS ann ann"},
            {"/nick me2", "NICK :me2"},
            {"/join #new", "JOIN :#new"},
            {"/ctcp VERSION", "PRIVMSG #talk :\u0001VERSION\u0001"},
            {"/version ann", "PRIVMSG ann :\u0001VERSION\u0001"},
            {"/finger ann", "PRIVMSG ann :\u0001FINGER\u0001"},
            {"/userinfo ann", "PRIVMSG ann :\u0001USERINFO\u0001"},
            {"/clientinfo ann", "PRIVMSG ann :\u0001CLIENTINFO\u0001"},
            {"/time", "PRIVMSG #talk :\u0001TIME\u0001"},
            {"/showurl ann http://x.org/", "PRIVMSG ann :\u0001SHOWURL http://x.org/\u0001"},
            {"/away gone fishing", "AWAY gone fishing"},
        };
        for (String[] c : commands) {
            type(app, c[0]);
            assertEquals(c[0], c[1], next());
        }
        type(app, "/ping ann");
        assertTrue(next().matches("PRIVMSG ann :\u0001PING \\d+\u0001"));

        send(":ann!~ann@h INVITE me :#inv");
        shows(talk, "ann INVITEs you to #inv");
        type(app, "/join");
        assertEquals("JOIN :#inv", next());
        type(app, "/k a local note");
        shows(talk, " a local note");

        type(app, "\u65e5\u672c\u8a9e");
        assertEquals(jis("PRIVMSG #talk :\u65e5\u672c\u8a9e"), next());
        send(":ann!~ann@h PRIVMSG #talk :" + jis("\u3053\u3093\u306b\u3061\u306f"));
        shows(talk, "[ann] \u3053\u3093\u306b\u3061\u306f");
        type(app, "/part");
        assertEquals("PART :#talk", next());
        type(app, "/msg ann hi you");
        assertEquals("WHOIS ann", next());
        assertEquals("PRIVMSG ann :hi you", next());
        shows(window(app, "ann"), "<me> hi you");
    }

    @Test
    public void pasteSwitchesAndFreeze() throws Exception {
        connect(app, "me");
        ChatWindow sw = join(app, "#sw");
        app.pasteArea.setText("one\n\nthree");
        type(app, "/paste");
        assertEquals("PRIVMSG #sw :one", next());
        assertEquals("PRIVMSG #sw : ", next());
        assertEquals("PRIVMSG #sw :three", next());
        press(app.clearButton, null);
        assertEquals("", app.pasteArea.getText());

        type(app, "/k stamped");
        assertTrue(sw.outputArea.getText().matches("(?s).*\\d{4}  stamped\r\n"));
        type(app, "/swtstamp");
        type(app, "/k plain");
        assertTrue(sw.outputArea.getText().endsWith("\n plain\r\n"));

        type(app, "/swdump");
        type(app, "dumped");
        assertEquals("PRIVMSG #sw :dumped", next());
        shows(sw, "DUMP >> [PRIVMSG #sw :dumped]");

        type(app, "/fz");
        shows(sw, "This connection is now frozen");
        assertFalse(app.connected);
        send("PING :srv");
        type(app, "/w");
        assertEquals("WHO #sw", next());
    }

    @Test
    public void privateMessageOpensADialogue() throws Exception {
        connect(app, "me");
        send(":ann!~ann@h PRIVMSG me :are you there");
        assertEquals("WHOIS ann", next());
        ChatWindow ann = window(app, "ann");
        shows(ann, "*ann* are you there");
        waitFor("both nicks", () -> Arrays.asList(ann.nickList.getItems()).equals(Arrays.asList("me 0", "ann 1")));
        assertEquals("* * * ann", app.infoLabel.getText());
    }

    @Test
    public void ctcpRequestsAreAnswered() throws Exception {
        connect(app, "me");
        ChatWindow ct = join(app, "#ct");
        app.ircConnection.lastCtcpTime = new Date(0);
        send(":ann!~ann@h PRIVMSG me :\u0001VERSION\u0001");
        assertEquals("NOTICE ann :\u0001VERSION Jatoro with Lisp Engine : version 970526\u0001", next());
        Thread.sleep(1100);
        send(":ann!~ann@h PRIVMSG me :\u0001USERINFO\u0001");
        assertEquals("NOTICE ann :\u0001USERINFO Me?\u0001", next());
        send(":ann!~ann@h PRIVMSG me :\u0001FINGER\u0001");
        shows(ct, "Ignore flooding CTCP from ann to me");

        type(app, "/swctcp");
        String[][] answers = {
            {"PING 123", "PING 123"},
            {"FINGER", "FINGER soreha yowai dempa no seidesuyo"},
            {"USERINFO", "USERINFO Me?"},
            {"CLIENTINFO", "CLIENTINFO VERSION PING TIME FINGER USERINFO CLIENTINFO ACTION SHOWURL"},
            {"DCC CHAT", "DCC annkun soreha shinai yakusokudaze"},
            {"SING", "SING nan no koccha"},
        };
        for (String[] a : answers) {
            send(":ann!~ann@h PRIVMSG me :\u0001" + a[0] + "\u0001");
            assertEquals("NOTICE ann :\u0001" + a[1] + "\u0001", next());
        }
        send(":ann!~ann@h PRIVMSG me :\u0001TIME\u0001");
        assertTrue(next().startsWith("NOTICE ann :\u0001TIME " + new Date().toString().substring(0, 10)));

        send(":ann!~ann@h PRIVMSG #ct :\u0001ACTION waves\u0001");
        shows(ct, "=> ann waves");
        send(":ann!~ann@h NOTICE me :\u0001PING " + (System.currentTimeMillis() - 2000) + "\u0001");
        shows(ct, " secs from ann");
        assertTrue(ct.outputArea.getText().matches("(?s).* 2\\.\\d+ secs from ann.*"));
        send(":ann!~ann@h PRIVMSG me :\u0001SHOWURL http://example.org/\u0001");
        shows(ct, "Incorrect URL");
        send(":ann!~ann@h PRIVMSG me :\u0001SHOWURL\u0001");
        shows(ct, "URL ()");
        type(app, "/swshowurl");
        send(":ann!~ann@h PRIVMSG me :\u0001SHOWURL http://example.org/\u0001");
        shows(ct, "SHOWURL skipped");
    }

    @Test
    public void watchdogAsksIsonForTheIsonField() throws Exception {
        connect(app, "me");
        app.isonField.setText("ann zed");
        app.connectionWatcher.interrupt();
        assertEquals("ISON ann zed", expect("ISON"));
        send(":srv 303 me :ann");
        waitFor("ISON info", () -> app.infoLabel.getText().endsWith("ISON: ann"));
    }

    @Test
    public void watchdogReconnectsAfterThreeSilentMinutes() throws Exception {
        connect(app, "me");
        type(app, "/swshowmonitorstatus");
        shows(app.limboChannel, "Show MonitorStatus ON");
        IrcConnection first = app.ircConnection;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            socket.close();
            waitFor("reader ended by the hang-up", () -> !first.isAlive());
            first.lastActivity = new Date(System.currentTimeMillis() - 3 * 60 * 1000 - 1000);
            app.portField.setText("none");
            app.connectionWatcher.interrupt();
            waitFor("disconnect", () -> app.ircConnection == null);
            app.connectionWatcher.interrupt();
            waitFor("failed reconnect", () -> app.infoLabel.getText().startsWith("Server connect error"));
            app.portField.setText(String.valueOf(listener.getLocalPort()));
            app.connectionWatcher.interrupt();
            accept();
            assertEquals("NICK me", next());
            waitFor("reader stopped", () -> !first.isAlive());
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().contains("LastReceived: "));
    }

    @Test
    public void nickActionPanelSendsItsCommands() throws Exception {
        connect(app, "me");
        ChatWindow act = join(app, "#act");
        send(":srv 353 me = #act :me ann");
        waitFor("names", () -> act.nickList.getItemCount() == 2);
        act.nickList.select(1);
        press(act.nickList, "ann 0");
        NickActionPanel p = app.statusPanel;
        assertTrue(p.isVisible());
        assertTrue(p.actionlabel.getText().matches("ann 0 last spoken at \\d\\d:\\d\\d:\\d\\d Level 5"));
        Object[][] buttons = {
            {p.cancel, null},
            {p.who, "WHOIS ann"},
            {p.ping, "PRIVMSG ann :\u0001PING "},
            {p.version, "PRIVMSG ann :\u0001VERSION\u0001"},
            {p.finger, "PRIVMSG ann :\u0001FINGER\u0001"},
            {p.clientinfo, "PRIVMSG ann :\u0001CLIENTINFO\u0001"},
            {p.userinfo, "PRIVMSG ann :\u0001USERINFO\u0001"},
            {p.time, "PRIVMSG ann :\u0001TIME\u0001"},
            {p.ope, "MODE #act +o ann"},
            {p.deope, "MODE #act -o ann"},
            {p.kick, "KICK #act ann"},
            {p.showurl, "PRIVMSG ann :\u0001SHOWURL http://\u0001"},
            {p.privateb, "WHOIS ann"},
        };
        for (Object[] b : buttons) {
            press((Button) b[0], null);
            if (b[1] != null) {
                String line = next();
                assertTrue(line, line.startsWith((String) b[1]));
            }
        }
        assertFalse(p.isVisible());
        assertEquals(Arrays.asList("me 0", "ann 0"), Arrays.asList(window(app, "ann").nickList.getItems()));
    }

    @Test
    public void channelLispRunsOwnLinesAndTrustedNicks() throws Exception {
        connect(app, "me");
        ChatWindow lisp = join(app, "#lisp");
        send(":srv 353 me = #lisp :me ann");
        type(app, "(disp 'hello)");
        assertEquals("PRIVMSG #lisp :(disp 'hello)", next());
        assertEquals("PRIVMSG #lisp :hello", next());
        send(":ann!~ann@h PRIVMSG #lisp :(disp 'ignored)");
        shows(lisp, "[ann] (disp 'ignored)");
        type(app, "(setLevel 'ann 7)");
        assertEquals("PRIVMSG #lisp :(setLevel 'ann 7)", next());
        send(":ann!~ann@h PRIVMSG #lisp :(disp (channel))");
        assertEquals("PRIVMSG #lisp :#lisp", next());

        type(app, "(def 'jaction 'true)");
        next();
        type(app, "(disp '/w)");
        next();
        assertEquals("PRIVMSG #lisp :Command \"/w\"", next());
        assertEquals("WHO #lisp", next());

        type(app, "(def 'jppl '(((*u example com) 8)))");
        next();
        send(":zed!~zed@host.example.com JOIN :#lisp");
        assertEquals("MODE #lisp +o zed", next());
    }

    @Test
    public void channelLispBuiltinsSocketsAndFiles() throws Exception {
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                new PrintStream(s.getOutputStream(), true).println(
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            } catch (Exception e) {
            }
        }).start();
        connect(app, "me");
        ChatWindow lb = join(app, "#lb");
        send(":ann!~ann@h TOPIC #lb :the topic");
        shows(lb, "ann changed TOPIC to the topic");
        String[][] lines = {
            {"(disp (topic))", "the topic"},
            {"(disp (myself))", "me"},
            {"(socOpen 'p '127.0.0.1 " + echo.getLocalPort() + ")", null},
            {"(disp (socSend 'p 'ping))", "ping"},
            {"(socClose 'p)", null},
            {"(def 'greet 'hello)", null},
        };
        for (String[] l : lines) {
            type(app, l[0]);
            assertEquals("PRIVMSG #lb :" + l[0], next());
            if (l[1] != null) {
                assertEquals("PRIVMSG #lb :" + l[1], next());
            }
        }
        type(app, "(disp (nix))");
        next();
        assertTrue(next().startsWith("PRIVMSG #lb :(me ~user@localhost 5 false "));
        echo.close();

        press(app.connectButton, null);
        assertTrue(new String(Files.readAllBytes(Paths.get("l/#lb.l"))).contains("(def ' greet ' hello)"));
        connect(app, "me");
        join(app, "#lb");
        type(app, "(disp greet)");
        next();
        assertEquals("PRIVMSG #lb :hello", next());
    }

    @Test
    public void pumonkiBridgeRelaysANicksLines() throws Exception {
        connect(app, "me");
        ChatWindow pu = join(app, "#pu");
        send(":srv 353 me = #pu :me ann");
        waitFor("names", () -> pu.nickList.getItemCount() == 2);
        type(app, "/pumonki");
        assertEquals("Pumonki is currently inactive", app.infoLabel.getText());
        ServerSocket pumonki = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        type(app, "/pumonki open 127.0.0.1 " + pumonki.getLocalPort());
        assertEquals("Connected to Pumonki server", app.infoLabel.getText());
        Socket s = pumonki.accept();
        s.setSoTimeout(5000);
        BufferedReader pin = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintStream pout = new PrintStream(s.getOutputStream(), true);
        type(app, "/pumonki on ann");
        assertEquals("Pumonki is on ann", app.infoLabel.getText());

        send(":ann!~ann@h PRIVMSG #pu :how are you");
        assertEquals("how are you", pin.readLine());
        pout.println("fine thanks");
        assertEquals("PRIVMSG #pu :ann: fine thanks", next());
        send(":ann!~ann@h PRIVMSG #pu :me secret");
        assertEquals("secret", pin.readLine());
        pout.println(".hush");
        shows(pu, "( ann: .hush )");
        send(":ann!~ann@h PRIVMSG #pu :say nothing");
        assertEquals("say nothing", pin.readLine());
        pout.println("");
        assertEquals("PRIVMSG #pu :ann: ", next());

        type(app, "/pumonki on *");
        assertEquals("Pumonki is on all", app.infoLabel.getText());
        send(":zed!~zed@h JOIN :#pu");
        assertEquals("PRIVMSG #pu :hi zed", next());
        type(app, "/pumonki off");
        assertEquals("Pumonki is off", app.infoLabel.getText());
        type(app, "/pumonki close");
        assertEquals("Pumonki is now stopped", app.infoLabel.getText());
        assertNull(pin.readLine());

        type(app, "/pumonki open 127.0.0.1 " + pumonki.getLocalPort());
        pumonki.accept().close();
        type(app, "/pumonki on ann");
        send(":ann!~ann@h PRIVMSG #pu :anyone there");
        waitFor("bridge error", () -> app.infoLabel.getText().startsWith("ERROR talking to Pumonki Server"));
        type(app, "/pumonki");
        assertEquals("Pumonki is currently inactive", app.infoLabel.getText());
        pumonki.close();
    }

    @Test
    public void eachWindowLogsItsLinesWithTheTime() throws Exception {
        connect(app, "me");
        ChatWindow log = join(app, "#log");
        send(":ann!~ann@h PRIVMSG #log :logged line");
        shows(log, "[ann] logged line");
        assertTrue(log.logFileName, log.logFileName.matches("log/#log\\d{14}\\.log"));
        String text = new String(Files.readAllBytes(Paths.get(log.logFileName)));
        assertTrue(text, text.matches("(?s).*\r\n\\d{4} \\[ann\\] logged line\r\n.*"));
    }

    @Test
    public void joinBeepIsSwitchedPerWindow() throws Exception {
        connect(app, "me");
        ChatWindow beep = join(app, "#beep");
        type(app, "/JoinBeep off");
        assertEquals("JoinBeep is Off", app.infoLabel.getText());
        assertFalse(beep.joinBeep);
        send(":zed!~zed@h JOIN :#beep");
        shows(beep, "zed!~zed@h JOINed to #beep");
        type(app, "/JoinBeep on");
        assertEquals("JoinBeep is On", app.infoLabel.getText());
        assertTrue(beep.joinBeep);
    }

    @Test
    public void appletParametersStartAndDestroyTheConnection() throws Exception {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("Port", String.valueOf(listener.getLocalPort()));
        params.put("Password", "pw");
        params.put("NickName", "app");
        params.put("UserName", "user");
        params.put("RealName", "Real");
        params.put("AutoStart", "yes");
        params.put("Ison", "ann");
        params.put("Channels", "#ap");
        params.put("FontSize", "20");
        Vector<URL> shown = new Vector<>();
        ClassLoader loader = getClass().getClassLoader();
        AppletContext context = (AppletContext) Proxy.newProxyInstance(loader,
            new Class[] {AppletContext.class}, (o, m, a) -> {
                if (m.getName().equals("showDocument")) {
                    shown.addElement((URL) a[0]);
                }
                return null;
            });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(loader, new Class[] {AppletStub.class},
            (o, m, a) -> switch (m.getName()) {
                case "getParameter" -> params.get(a[0]);
                case "getCodeBase", "getDocumentBase" -> new URL("http://127.0.0.1/");
                case "getAppletContext" -> context;
                case "isActive" -> true;
                default -> null;
            });
        Jatoro applet = new Jatoro();
        applet.setStub(stub);
        Frame frame = new Frame();
        frame.add(applet);
        applet.init();
        accept();
        assertEquals("PASS pw", next());
        assertEquals("NICK app", next());
        assertEquals("USER user JatoroServer1 JatoroServer2 :Real", next());
        assertEquals("127.0.0.1", applet.serverField.getText());
        assertEquals("ann", applet.isonField.getText());
        assertEquals(20, applet.getFont().getSize());
        send(":srv 376 app :End of MOTD");
        assertEquals("JOIN :#ap", next());
        applet.ircConnection.lastCtcpTime = new Date(0);
        send(":ann!~ann@h PRIVMSG app :\u0001SHOWURL http://example.org/\u0001");
        waitFor("showDocument", () -> shown.size() == 1);
        assertEquals("http://example.org/", shown.elementAt(0).toString());
        applet.ircConnection.lastCtcpTime = new Date(0);
        send(":ann!~ann@h PRIVMSG app :\u0001SHOWURL file:/etc/passwd\u0001");
        shows(applet.limboChannel, "Incorrect URL");
        assertEquals(1, shown.size());
        applet.destroy();
        assertEquals("QUIT :Jatoro", next());
        assertNull(in.readLine());
        frame.dispose();
    }

    // The rules of the server messages that the jobs rest on

    @Test
    public void serverMessagesUpdateTheChannelWindows() throws Exception {
        connect(app, "me");
        ChatWindow r = join(app, "#r");
        ChatWindow gone = join(app, "#gone");
        send(":srv 353 me = #r :me @op ann zed bob");
        waitFor("names", () -> r.nickList.getItemCount() == 5);
        assertEquals("op@ 0", r.nickList.getItem(1));
        send(":ann!~ann@[0::1] PRIVMSG #r :from six");
        shows(r, "[ann] from six");
        send(":ann!~ann@h PART #r");
        send(":op!~op@h KICK #r zed :bye");
        send(":bob!~bob@h NICK :rob");
        send(":op!~op@h QUIT :gone home");
        shows(r, "op QUITed - gone home");
        assertEquals(Arrays.asList("me 0", "rob 0"), Arrays.asList(r.nickList.getItems()));
        shows(r, "ann PARTed from #r");
        shows(r, "op KICKed zed from #r - bye");
        shows(r, "bob changed NICK to rob");

        send(":srv 352 me #r ~rob example.org srv rob H :0 Rob");
        shows(gone, "WHO : rob ~rob@example.org (Rob) H:0 srv");
        send(":srv 352 me #r ~me [0::1] srv me H :0 Me Too");
        shows(gone, "WHO : me ~me@[0::1] (Me Too) H:0 srv");
        waitFor("host", () -> "~rob@example.org".equals(((ChannelNick) r.getNicks().elementAt(1)).getHost()));
        send(":srv 332 me #r :the topic");
        waitFor("topic", () -> r.getTopic().equals("the topic"));
        send(":rob!~rob@h MODE #r +v rob");
        assertEquals("NAMES #r", next());

        send(":rob!~rob@h KICK #r me :out");
        waitFor("kicked", () -> app.infoLabel.getText().equals("* * * rob in #r"));
        assertNull(window(app, "#r"));
        send(":me!~user@localhost PART #gone");
        waitFor("parted", () -> window(app, "#gone") == null);
        assertEquals(app.limboChannel, app.currentChannel);
    }

    @Test
    public void protocolRepliesAndMalformedLines() throws Exception {
        dial(app, "me");
        send(":srv 433 * me :Nickname is already in use");
        assertEquals("NICK :me_", next());
        waitFor("nick field", () -> app.nickField.getText().equals("me_"));
        send(":srv 376 me_ :End of MOTD");
        send(":srv 433 * me2 :Nickname is already in use");
        shows(app.limboChannel, "Nick already used.\r\n");
        send("PING :srv");
        assertEquals("PONG srv :me_", next());
        send("NOTICE AUTH :hello");
        shows(app.limboChannel, "No prefix char : NOTICE AUTH :hello");
        send(":srv 999 me_ x");
        shows(app.limboChannel, "No message : :srv 999 me_ x");
        send(":srv 311 me_ ann ~ann h * :Ann");
        shows(app.limboChannel, "WHOIS : 311 me_ ann ~ann h * :Ann");
    }
}
