/*
 * Runs a background loop that wakes every ten seconds to watch the client's IRC connection. It
 * closes a connection that has received nothing for over three minutes. It reconnects whenever the
 * client's connected flag is set but no connection exists, and sends an ISON query when ISON text
 * is present. The loop reads and writes the client's connected flag and ircConnection field
 * directly.
 */
import java.util.Date;

class ConnectionWatchdog extends Thread {

    Jatoro client;
    int tics;

    public ConnectionWatchdog(Jatoro client) {
        this.client = client;
        // The loop starts as soon as the watchdog is constructed, so the client must be ready
        // first.
        this.start();
    }

    public void run() {

        for (;;) {
            tics++;

            try {
                sleep(10000);
            } catch (Exception e) {
                System.err.println("ERROR jm sleep 1");
            }

            if (client.getIrcConnection() != null) {

                if (client.getIrcConnection().isShowMonitorStatus()) {
                    System.out.println("JM - bAutoReconnect: " + client.connected + " JC: " + (client.ircConnection == null ? "null" : "exist"));
                    if (client.ircConnection != null)
                        System.out.println("            LastReceived: " + client.getIrcConnection().getLastActivity());
                }

                //dc if no data and told to maintain conn
                if (client.connected) {
                    if (client.getIrcConnection()!=null) {
                        // The limit is 180000 ms; for example, activity last seen 200 seconds ago
                        // gives 200000 ms and closes the connection.
                        if (new Date().getTime() - client.getIrcConnection().getLastActivity().getTime() > 3 * 60 * 1000) {
                            System.out.println("* * * No Data from Server for some time. Closing connection.");
                            client.getIrcConnection().stopReader();
                            client.getIrcConnection().disconnect();
                            // Nulling the field lets the reconnect check below fire in this same
                            // pass, after the 30-second pause.
                            client.ircConnection = null;
                            try {
                                sleep(30 * 1000);
                            } catch (Exception e) {
                                System.err.println("ERROR jm sleep 2");
                            }
                            client.showSetupCard();
                        }
                    }
                }
            }

            //reconnect if told to maintain conn
            if (client.connected && client.ircConnection == null) {
                System.out.println("Auto Reconnecting...");
                client.showInfo("Auto Reconnecting...");
                client.connect();
            }

            if (client.getIsonText().trim().length() > 0) {
                if (client.ircConnection != null)
                    client.getIrcConnection().send("ISON " + client.getIsonText());
            }

            if (tics > 100) {
                tics = 0;
            }
        }

    }
}
