/*
 * Runs one IRC session over a TCP socket. The constructor opens the socket and starts this thread,
 * whose run method sends the registration lines and then reads lines, decoding each with
 * FormatUtil.decodeJis and passing it to handleLine. handleLine splits each line into prefix,
 * command and parameters, answers server PINGs, tracks nick changes and channel membership, and
 * forwards text to the client object; CTCP requests go to handleCtcp, which may reply. User input
 * enters through sendText and sendCommand, which turn slash commands into protocol lines or local
 * toggles, and every outgoing line is written by the synchronized send. The read loop and
 * stopReader both lock the input stream, so closing the socket never cuts into the handling of a
 * line.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

class IrcConnection
extends Thread
{
	/**
	 * Owning client; every log line, alert, nick change and channel update is forwarded to it.
	 */
	Jatoro client;
	String host;
	int port;
	String password;
	String nick;
	String userName;
	String realName;
	/**
	 * Name of the client's limbo channel, taken at construction; it is the console target for
	 * auto-joins and LIST output, and '/part' refuses to close it.
	 */
	String consoleName;

	/**
	 * Volatile because stopReader may null it from another thread; a null socket ends run's loop
	 * and keeps its error path silent.
	 */
	volatile Socket socket;
	/**
	 * Also the lock that keeps line handling and stopReader from overlapping.
	 */
	DataInputStream input;
	PrintStream output;

	/**
	 * Refreshed for each non-empty incoming line; handleCtcp treats it as the arrival time of the
	 * current CTCP.
	 */
	Date lastActivity = new Date();
	Date lastCtcpTime = new Date();
	boolean dumpEnabled = false;
	boolean showMonitorStatus = false;
	/**
	 * Set on numeric 376; before that a 433 nick collision makes this class pick a new nick, after
	 * it the collision is only logged.
	 */
	boolean motdDone = false;
	boolean ctcpFloodProtect = true;
	/**
	 * Set by '/fz'; once true, a server PING is no longer answered and instead falls to the "No
	 * prefix char" log below.
	 */
	boolean frozen = false;
	boolean showUrlEnabled = true;
	boolean timeStampEnabled = true;
	/**
	 * Originator of the first prefixed line received, taken as the server's name; later lines from
	 * it are logged as SVR.
	 */
	String serverName;
	/**
	 * Channel from the last INVITE addressed to our nick; '/join' without an argument joins it.
	 */
	String inviteChannel = "";

/*------------------------------------------------------------------------*/

	public IrcConnection(Jatoro client, String host, int port,
		String password, String nick, String userName, String realName) throws Exception
	{
		this.client = client;
		this.host = host;
		this.port = port;
		this.password = password;
		this.nick = nick;
		this.userName = userName;
		this.realName = realName;
		this.consoleName = this.client.getLimboChannel().getName();

		/* Connect Socket */
		socket =new Socket(this.host, this.port);
		input = new DataInputStream(socket.getInputStream());
		output = new PrintStream(socket.getOutputStream());
		// Started only after both streams exist, because run writes the registration lines and
		// reads input straight away.
		this.start();
	}

	/**
	 * Shown in the client's info area; used for errors and alerts.
	 */
	void status(String s) { client.showInfo(s); }

	public void run()
	{
		// Registration is sent from this thread before the first read.
		connect();

		try {
			// Ends when stopReader sets socket to null; a readLine blocked at that moment throws
			// instead, and the catch then returns quietly.
			while (socket != null) {
				String aLine = input.readLine();
				// End of stream becomes an exception so the catch reports it and disconnects.
				if (aLine == null) throw new EOFException("Connection closed by server");
				// Empty lines are skipped and do not refresh lastActivity.
				if (aLine.length() > 0) {
					lastActivity = new Date();
					synchronized (input) { handleLine(FormatUtil.decodeJis(aLine)); }
				}
			}
		}
		catch (Exception e) {
			synchronized (input) {
				// A null socket means stopReader closed it on purpose, so the exception is not
				// reported.
				if (socket == null) return;
				status("Fatal error " + e);
				System.err.println("Fatal error " + e);
				e.printStackTrace();
				// disconnect takes the input lock again through stopReader; Java monitors are
				// reentrant, so this does not block.
				disconnect();
			}
		}
	}

	public void connect()
	{
		// PASS is sent only for a non-empty password, and must come before NICK and USER.
		if (password.length() > 0) {
			send("PASS " + password);
		}
		send("NICK " + nick);
		// The two middle USER fields are fixed; the real name follows ':' so it may contain
		// spaces.
		send("USER " + userName + " JatoroServer1 JatoroServer2 :" + realName);
	}

	public void disconnect()
	{
		stopReader();
		client.resetChannels();
	}

	/**
	 * Only sends QUIT; the session ends when the server echoes our QUIT to handleLine or closes
	 * the stream.
	 */
	public void quit() { send("QUIT :Jatoro"); }

	/* Closes the socket between lines; the reader then ends without its error path. Thread.stop
	   lands late, even inside AWT or in the thread's exit, where it ends the VM. */
	void stopReader()
	{
		// Holding the lock lets a line already inside handleLine finish before the socket closes.
		synchronized (input) {
			try { if (socket != null) socket.close(); }
			catch (Exception e) { status("ERROR Closing Socket"); }
			// Nulled even if close failed, so run's loop still ends.
			socket = null;
		}
	}


	void handleLine(String aLine)
	{
		if (dumpEnabled) { log("DUMP << [" + aLine + "]"); }

		// Tokens are split on whitespace: ":bob!b@h PRIVMSG #x :hi there" gives prefix ":bob!b@h",
		// command "PRIVMSG", param "#x", param2 ":hi"; t stays positioned after param2 for the WHO
		// and NAMES parsing below.
		StringTokenizer t = new StringTokenizer(aLine);
		String prefix = "";
		String command = "";
		String param2 = "";
		String param = "";
		if (t.hasMoreTokens()) prefix = t.nextToken();
		if (t.hasMoreTokens()) command = t.nextToken();
		if (t.hasMoreTokens()) param = t.nextToken();
		if (t.hasMoreTokens()) param2 = t.nextToken();

		int commandCode = -1;
		// Non-numeric commands keep -1, so none of the numeric checks below match them.
		try { commandCode = Integer.valueOf(command).intValue(); }
		catch (Exception e) { /* Not Numeric Command */ }

		if (command.length() == 0) {
			log("  Empty token : " + aLine);
			return;
		}

		/* Answer to Server Ping */
		if (!frozen && prefix.equalsIgnoreCase("PING")) {
			// For "PING :irc.x" the prefix is "PING" and command ":irc.x"; substring(1) drops the
			// colon, sending "PONG irc.x :" plus our nick.
			send("PONG " + command.substring(1) + " :" + nick);
			return;
		}

		if (prefix.charAt(0) != ':') {
			log("  No prefix char : " + aLine);
			return;
		}

		// "nick!user@host" for users, or a bare server name.
		String originator = prefix.substring(1);

		StringTokenizer originTokenizer = new StringTokenizer(originator, "!");
		if (!originTokenizer.hasMoreTokens()) {
			log("  No originator : " + aLine);
			return;
		}

		String fromNick = originTokenizer.nextToken();
		String fromHost = "";

		// The very first prefixed line is taken as coming from the server; on that line fromHost
		// stays empty.
		if (serverName == null) {
			serverName = originator;
		}
		else {
			if (originTokenizer.hasMoreTokens()) {
				fromHost = originTokenizer.nextToken();
			}
		}

		if (param.length() == 0) {
			log("  No command : " + aLine);
			return;
		}
		
		/* Ignore Server Ping Reply From Nick */
		if (command.equalsIgnoreCase("PONG") && fromNick.equalsIgnoreCase(nick)) {
			return;
		}

		// 376 ends the MOTD; each whitespace-separated entry of the client's channel text that
		// starts with '#' is joined by running '/join' through sendText from the console.
		if (command.equalsIgnoreCase("376")) {
			log("  End of Motd");
			motdDone = true;
			String channels = client.getChannelsText();
			StringTokenizer t2 = new StringTokenizer(channels);
			while (t2.hasMoreTokens()) {
				String channel = t2.nextToken();
				status("joining [" + channel + "]");
				if (channel.charAt(0) == '#') {
					sendText("/join " + channel, consoleName);
				}
			}
			return;
		}

		if (command.equalsIgnoreCase("433")) {
			if (motdDone) {
				log("  Nick already used.");
			}
			else {
				// "alice" becomes "alice_"; a nick of 9 or more characters such as "verylongn"
				// becomes its first six characters plus a number from 0 to 998, e.g. "verylo417".
				if (nick.length() < 9) {
					nick += "_";
				}
				else {
					nick = nick.substring(0, 6) + (int)(Math.random() * 999);
				}
				log("  Nick already used. Change to " + nick);
				send("NICK :" + nick);
				client.setNick(nick);
			}
			return;
		}

		if (command.equalsIgnoreCase("NICK")) {
			// param is ":newnick"; the colon is dropped. The client renames the nick everywhere,
			// and our own nick is updated when we are the one renamed.
			String newNick = param.substring(1);
			client.changeNick(fromNick, newNick);
			if (fromNick.equalsIgnoreCase(nick)) {
				nick = newNick;
				client.setNick(nick);
			}
			return;
		}

		if (command.equalsIgnoreCase("JOIN")) {
			// JOIN carries the channel as ":#chan", so the leading colon is removed.
			String targetChannel = param.substring(1);
			log("  " + originator + " JOINed to " + targetChannel, targetChannel);
			client.nickJoined(targetChannel, fromNick);
			client.addUpdateNick(targetChannel, fromNick, false, fromHost);
			client.joinCheck(targetChannel, fromNick);
			return;
		}

		if (command.equalsIgnoreCase("PART")) {
			String channel = param;
			String s = "  " + fromNick + " PARTed from " + channel;
			// Our own PART closes the channel window and logs to the current channel; anyone
			// else's is logged in the channel and removed from its list.
			if (fromNick.equalsIgnoreCase(nick)) {
				client.close(channel);
				log(s);
				// Alertはこない
			}
			else {
				log(s, channel);
				client.removeNick(channel, fromNick);
			}
			return;
		}

		if (command.equalsIgnoreCase("MODE")) {
			if (param.charAt(0) == '#') {
				log("  MODE channel : " + aLine, param);
			}
			else {
				log("  MODE nick : " + aLine);
			}
			// Every MODE line is followed by a NAMES request, so the 353 reply refreshes the '@'
			// operator flags through addUpdateNick.
			send("NAMES " + param);
			return;
		}

		// The search starts after the prefix's colon, so midIndex is one less than the position in
		// aLine: for ":a PRIVMSG #c :hi", midIndex is 12 and the message starts at 15, giving
		// "hi".
		int midIndex = aLine.substring(1).indexOf(" :");
		if (midIndex == -1) {
			log("  No message : " + aLine);
			return;
		}

		String message = aLine.substring(midIndex + 3);

		/*------------------------------------------------------------*/
		/* ここから上はMessageがない */
		/*------------------------------------------------------------*/

		/* QUIT :Client Quit */
		if (command.equalsIgnoreCase("QUIT")) {
			client.quitNick(fromNick, message);
			// Our own QUIT echoed back tears the session down.
			if (fromNick.equalsIgnoreCase(nick)) {
				disconnect();
			}
			return;
		}

		if (command.equalsIgnoreCase("KICK")) {
			String s = "  " + fromNick + " KICKed " + param2 + " from " + param
				+ " - " + message;
			// For KICK, param is the channel and param2 the kicked nick.
			if (param2.equalsIgnoreCase(nick)) {
				client.close(param);
				log(s);
				alert(fromNick + " in " + param);
			}
			else {
				log(s, param);
				client.removeNick(param, param2);
			}
			return;
		}

		/* MSG or NOTICE */
		/* PRIVMSG #channel :aaaa    aaaa      aaaa */
		/* PRIVMSG nick :aaaa      aaaa  aaaa */
		if (command.equalsIgnoreCase("PRIVMSG") || command.equalsIgnoreCase("NOTICE")) {
			/* CTCP */
			if (message.length() > 0 && message.charAt(0) == '\001') {
				handleCtcp(fromNick, param, command, message);
				return;
			}

			/* Message */
			String chName;

			// A private message goes to a window named after the sender.
			if (param.equalsIgnoreCase(nick)) {
				chName = fromNick;
				log("*" + fromNick + "* " + message, fromNick);
				alert(fromNick);
				client.setNickStatus(chName, fromNick);
			}
			else {
				chName = param;
				// Case-insensitive substring test, so our nick anywhere in the text, even inside a
				// longer word, raises an alert.
				if (message.toUpperCase().indexOf(nick.toUpperCase()) != -1) {
					alert(fromNick + " in " + chName);
				}
				log("[" + fromNick + "] " + message, chName);
				client.setNickStatus(chName, fromNick);
			}

			return;
		}

		/* INVITE */
		/* INVITE nick :#channel */
		if (command.equalsIgnoreCase("INVITE")) {
			if (param.equalsIgnoreCase(nick)) {
				log("  " + fromNick + " INVITEs you to " + message + ", just type '/join'");
				inviteChannel = message;
				alert(fromNick + " in " + message);
			}
			else {
				log("  " + fromNick + " INVITEs " + param + " to " + message);
			}
			return;
		}

		/* TOPIC */
		/* TOPIC #channel :message */
		if (command.equalsIgnoreCase("TOPIC")) {
			log("  " + fromNick + " changed TOPIC to " + message, param);
			client.setTopic(param, message);
			client.updateTitle();
			return;
		}

		/* TOPIC [commandCode 332] */
		if (commandCode == 332) {	/* RPL_TOPIC */
			// RPL_TOPIC is ":server 332 me #chan :topic", so the channel is param2.
			client.setTopic(param2, message);
			client.updateTitle();
			return;
		}

		/* ISON commandCode 303 */
		if (commandCode == 303) {
			// Skips prefix, command, param, three spaces and the colon: ":s 303 me :a b" gives
			// 2+3+2+4 = 11, leaving "a b"; an empty reply shows as "-".
			String s = aLine.substring(prefix.length() + command.length() + param.length() + 4);
			if (s.trim().length() == 0) s = "-";
			client.replaceInfo("ISON:", "ISON: " + s);
			return;
		}

		/* WHO [ccode 352] / END Of WHO [comcode 315] */
		if (commandCode == 352 || commandCode == 315) {
			String whoUser = "";
			String whoHost = "";
			String whoServer = "";
			String whoNick = "";
			String whoStatus = "";
			String whoHops = "";
			// For 352 (":server 352 me #chan user host server nick flags :hops realname") t
			// resumes after the channel.
			if (t.hasMoreTokens()) whoUser = t.nextToken();		// user name
			if (t.hasMoreTokens()) whoHost = t.nextToken();	// host
			if (t.hasMoreTokens()) whoServer = t.nextToken();	// server
			if (t.hasMoreTokens()) whoNick = t.nextToken();	// nickname
			if (t.hasMoreTokens()) whoStatus = t.nextToken();	// away_status
			if (t.hasMoreTokens()) whoHops = t.nextToken();	// hop count
			// WHO commandCode 352
			StringTokenizer t2 = new StringTokenizer(aLine.substring(1), ":");
			if (t2.hasMoreTokens()) {
				// whoHops still carries its colon, e.g. ":0"; midIndex + 3 points at "0", and
				// adding its length of 2 skips "0 ", leaving the real name.
				String s = aLine.substring(midIndex + whoHops.length() + 3);
				log("  WHO : " + whoNick + " " + whoUser + "@" + whoHost
					+ " (" + s + ") " + whoStatus + whoHops + " " + whoServer);
				if (commandCode == 352) client.setHost(param2, whoNick, whoUser + "@" + whoHost);
			}
			else {
				log("  Unknown WHO format : " + aLine, param2);
			}
			return;
		}

		/* WHOIS [commandCode 311 - 319] */
		if (commandCode >= 311 && commandCode <= 319) {
			log("  WHOIS : " + aLine.substring(prefix.length() + 1));
			return;
		}

		/* List [commandCode 322] */
		if (commandCode == 322) {
			// Reply: <channel> <# Visible> :<topic>
			StringTokenizer t2 = new StringTokenizer(aLine, "#");
			if (!t2.hasMoreTokens()) return;
			t2.nextToken();
			if (!t2.hasMoreTokens()) return;
			String s = t2.nextToken();
			if (s.length() < 3) return;
			log("  LIST : " + s, consoleName);
			return;
		}

		if (commandCode == 366) {
			// End of /NAMES list.
			return;
		}

		/* NAMES commandCode 353 */
		if (commandCode == 353) {
			/* :server 353 nick = #channel :name @opname */
			String ch = "";
			// For ":server 353 me = #chan :a @b" t has already consumed "me" and "=", so the next
			// token is the channel; the first name's colon is stripped and '@' marks an operator.
			if (t.hasMoreTokens()) ch = t.nextToken();	// channel
			while (t.hasMoreTokens()) {
				String aName = t.nextToken();
				if (aName.charAt(0) == ':') aName = aName.substring(1);
				if (aName.charAt(0) == '@') {
					client.addUpdateNick(ch, aName.substring(1), true, null);
				}
				else {
					client.addUpdateNick(ch, aName, false, null);
				}
			}
			return;
		}

		if (originator.equals(serverName)) {
			// Logged without the prefix and its following space.
			log("  SVR : " + aLine.substring(prefix.length() + 1));
			return;
		}

			log("  IN : " + aLine);

		// Any other line containing our nick, matched case-sensitively here, raises an alert.
		if (aLine.indexOf(nick) != -1) {
			alert(aLine);
		}
	}

	void handleCtcp(String fromNick, String param, String command, String message)
	{
		String chName;
		// A CTCP sent to our nick is shown in whichever channel is current.
		if (param.equalsIgnoreCase(nick)) {
			chName = client.getCurrentChannel().getName();
			alert(fromNick);
		}
		else {
			chName = param;
		}

		if (ctcpFloodProtect) {
			// lastActivity is this CTCP's arrival, and a dropped CTCP still moves lastCtcpTime:
			// CTCPs at 0, 600 and 1500 ms see gaps of 600 and 900, so the last two are both
			// ignored.
			if (lastActivity.getTime() - lastCtcpTime.getTime() < 1000L) {
				lastCtcpTime = lastActivity;
				log("  Ignore flooding CTCP from " + fromNick + " to " + param
					+ " : " + message, chName);
				return;
			}
		}

		lastCtcpTime = lastActivity;

		/*--------------------------------------------------*/
		/* CTCP */
		/*--------------------------------------------------*/

		/* "_ACTION_ command ..." */
		StringTokenizer t = new StringTokenizer(message.substring(1), " \001");
		String ctcpCommand = "";
		String ctcpParam = "";
		if (t.hasMoreTokens()) ctcpCommand = t.nextToken();
		if (t.hasMoreTokens()) ctcpParam = t.nextToken();
		
		if (command.equalsIgnoreCase("NOTICE")) {
			/* PING response */
			if (ctcpCommand.equalsIgnoreCase("PING")) {
				try {
					// Our own '/ping' sent currentTimeMillis; a reply echoing 10000 that arrives
					// at 10250 logs 0.25 secs, and a non-numeric value lands in the catch.
					double seconds = (System.currentTimeMillis() - Long.valueOf(ctcpParam).longValue()) / 1000.0;
					log(seconds + " secs from " + fromNick, chName);
				}
				catch (Exception e) {
					log("  Ping invalid reply from " + fromNick, chName);
				}
				return;
			}

			/* Other Notice Stuff */
			log("  CTCP reply from " + fromNick + " to " + param + " : " + message,
				chName);
			return;
		}

		if (ctcpCommand.equalsIgnoreCase("ACTION")) {
			if (message.length() > 8) {
				// "\001ACTION " is 8 characters and the final \001 is dropped: "\001ACTION
				// waves\001" logs "waves".
				log("=> " + fromNick + " " + message.substring(8, message.length() - 1),
					chName);
			}
			else {
				log("=> " + fromNick + " ? ? ?", chName);
			}
			return;
		}

		if (ctcpCommand.equalsIgnoreCase("SHOWURL")) {
			String url = ctcpParam;
			log("  CTCP SHOWURL came from " + fromNick + " URL (" + url + ")", chName);
			if (showUrlEnabled) {
				// Opens only the first token after SHOWURL, and only while showUrlEnabled is on.
				client.openUrl(url);
			}
			else {
				log("  SHOWURL skipped");
			}
			return;
		}

		/* That means it's not NOTICE */

		log("  CTCP command from " + fromNick + " to " + param + " : " + message,
			chName);

		/* VERSION PING FINGER USERINFO CLIENTINFO TIME ACTION DCC */
		String ctcpResponse = "";
		String url = "";

		if (ctcpCommand.equalsIgnoreCase("VERSION")) {
			ctcpResponse = " " + Jatoro.VERSION;
		}
		else if (ctcpCommand.equalsIgnoreCase("PING")) {
			ctcpResponse = " " + ctcpParam;
		}
		else if (ctcpCommand.equalsIgnoreCase("FINGER")) {
			ctcpResponse = " soreha yowai dempa no seidesuyo";
		}
		else if (ctcpCommand.equalsIgnoreCase("USERINFO")) {
			ctcpResponse = " Me?";
		}
		else if (ctcpCommand.equalsIgnoreCase("CLIENTINFO")) {
			ctcpResponse = " VERSION PING TIME FINGER USERINFO CLIENTINFO ACTION SHOWURL";
		}
		else if (ctcpCommand.equalsIgnoreCase("TIME")) {
			Date now = new Date();
			ctcpResponse = " " + (now.toString());
		}
		else if (ctcpCommand.equalsIgnoreCase("DCC")) {
			ctcpResponse = " " + fromNick + "kun soreha shinai yakusokudaze";
		}
		else {
			ctcpResponse = " nan no koccha";
		}
		/* Send Reply */
		log("  CTCP reply to " + fromNick + " : " + ctcpCommand + ctcpResponse,
			chName);
		// Replies go out as NOTICE, and every response text starts with a space to separate it
		// from the command; PING echoes its parameter back.
		send("NOTICE " + fromNick + " :\001" + ctcpCommand + ctcpResponse + "\001");

	}

	void sendText(String txt, String targetChannel)
	{
		try {
			// Text starting with '/' is a command; anything else becomes a PRIVMSG echoed locally.
			// Empty text throws here and is reported through status.
			if (txt.charAt(0) == '/') {
				sendCommand(txt, targetChannel);
			}
			else {
				String t = "PRIVMSG " + targetChannel + " :" + txt; 
				send(t);
				log("<" + nick + "> " + txt, targetChannel);
				client.setNickStatus(targetChannel, nick);
			}
		}
		catch (Exception e) { status("Error sendText() " + e); }
	}


	void sendCommand(String aLine, String targetChannel)
	{
		String outLine = "";
		try {
		// command keeps its '/' and param is the next token; a bare "/" just logs an empty line.
		StringTokenizer t = new StringTokenizer(aLine);
		String command = "";
		String param = "";
		if (t.hasMoreTokens()) command = t.nextToken();
		if (t.hasMoreTokens()) param = t.nextToken();
		if (command.length() == 1) {
			log("");
			return;
		}
      
		String upCommand = command.substring(1);

		/* Check Internal Commands */
		if (upCommand.equalsIgnoreCase("fz")) {
			frozen = true;
			log("  This connection is now frozen");
			// Besides stopping PONG replies, the client is marked disconnected.
			client.setConnected(false);
			return;
		}
		if (upCommand.equalsIgnoreCase("swdump")) {
			dumpEnabled = !dumpEnabled;
			log("  DUMP " + (dumpEnabled ? "ON" : "OFF"));
			return;
		}
		if (upCommand.equalsIgnoreCase("swshowmonitorstatus")) {
			showMonitorStatus = !showMonitorStatus;
			log("  Show MonitorStatus " + (showMonitorStatus ? "ON" : "OFF"));
			return;
		}
		if (upCommand.equalsIgnoreCase("swctcp")) {
			ctcpFloodProtect = !ctcpFloodProtect;
			log("  CTCP Flood Protect " + (ctcpFloodProtect ? "ON" : "OFF"));
			return;
		}
		if (upCommand.equalsIgnoreCase("swshowurl")) {
			showUrlEnabled = !showUrlEnabled;
			log("  ShowURL " + (showUrlEnabled ? "ON" : "OFF"));
			return;
		}
		if (upCommand.equalsIgnoreCase("swtstamp")) {
			timeStampEnabled = !timeStampEnabled;
			log("  TimeStamp " + (timeStampEnabled ? "ON" : "OFF"));
			return;
		}
		if (upCommand.equalsIgnoreCase("paste")) {
			StringBuffer sb = new StringBuffer();
			String l;
			// Each line of the client's paste area goes through sendText with a 500 ms pause on
			// the calling thread; a line starting with '/' runs as a command, and empty lines
			// become a space because sendText rejects empty text.
			BufferedReader reader = new BufferedReader(new StringReader(this.client.pasteArea.getText()));
			while (reader.ready()) {
				l = reader.readLine();
				if (l == null) break;
				if (l.length() == 0) l = " ";
				sendText(l, targetChannel);
				Thread.sleep(500);	
			}
			return;
		}
		if (upCommand.equalsIgnoreCase("join")) {
			// A bare '/join' uses the channel from the last INVITE.
			if (param.length() == 0) {
				if (inviteChannel.length() == 0) {
					log("  No channel specified : " + aLine);
					return;
				}
				outLine = "JOIN :" + inviteChannel;
			}
			else {
				outLine = "JOIN :" + param;
			}
		}
		else if (upCommand.equalsIgnoreCase("part")) {
			if (param.length() > 0) {
				outLine = "PART :" + param;
			} else {
				// With no argument, a '#' window is parted on the server, a query window is just
				// closed locally, and the console is never closed.
				if (targetChannel.charAt(0) == '#') {
					outLine = "PART :" + targetChannel;
				}
				else { // Not Channel Name
					if (consoleName.equalsIgnoreCase(targetChannel)) {
						return;
					}
					client.close(targetChannel);
					return;
				}
			}
		}
		else if (upCommand.equalsIgnoreCase("nick")) {
			outLine = "NICK :" + param;
		}
		else if (upCommand.equalsIgnoreCase("w")) {
			outLine = "WHO " + targetChannel;
		}
		else if (upCommand.equalsIgnoreCase("i")) {
			outLine = "WHOIS " + param;
		}
		else if (upCommand.equalsIgnoreCase("ii")) {
			outLine = "WHOIS " + param + " " + param;
		}
		else if (upCommand.equalsIgnoreCase("topic")) {
			if (param.trim().length() == 0) {
				outLine = "TOPIC " + targetChannel;
			}
			else {
				// The topic is everything after the command and one space.
				String topic = aLine.substring(command.length() + 1);
				outLine = "TOPIC " + targetChannel + " :" + topic;
			}
		}
		else if (upCommand.equalsIgnoreCase("msg")) {
			// Skips "/msg", the nick and two spaces: "/msg bob hi there" gives 4+3+2 = 9, leaving
			// "hi there"; a missing message throws and is reported by the catch.
			String message = aLine.substring(command.length() + param.length() + 2);
			String targetMessage = "PRIVMSG " + param + " :" + message;
			log("<" + nick + "> " + message, param);
			send (targetMessage);
			return;
		}
		else if (upCommand.equalsIgnoreCase("me") && aLine.length() > 4) {
			// "/me " is 4 characters, the rest is the action text.
			sendAction(aLine.substring(4), targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("showurl")) {
			// "/showurl " is 9 characters, plus the nick and a space: "/showurl bob page" gives
			// 13, leaving "page".
			sendCtcp("SHOWURL " + aLine.substring(9 + 1 + param.length()), param);
			return;
		}
		else if (upCommand.equalsIgnoreCase("finger")) {
			// CTCP queries go to the named nick, or to the current window when none is given.
			sendCtcp ("FINGER", (param.length() != 0) ? param : targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("version")) {
			sendCtcp ("VERSION", (param.length() != 0) ? param : targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("clientinfo")) {
			sendCtcp ("CLIENTINFO", (param.length() != 0) ? param : targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("userinfo")) {
			sendCtcp ("USERINFO", (param.length() != 0) ? param : targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("time")) {
			sendCtcp ("TIME", (param.length() != 0) ? param : targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("ping")) {
			sendCtcp ("PING " + System.currentTimeMillis(), (param.length() != 0) ? param : targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("ctcp") && aLine.length() > 6) {
			// "/ctcp " is 6 characters; the rest is sent as raw CTCP to the current window.
			sendCtcp (aLine.substring(6), targetChannel);
			return;
		}
		else if (upCommand.equalsIgnoreCase("k")) {
			// Shown in the current channel only, never sent.
			client.outputToCurrentChannel(aLine.substring(command.length()));
			return;
		}
		else if (upCommand.equalsIgnoreCase("JoinBeep")) {
			client.setCurrentChannelJoinBeep(param.equalsIgnoreCase("on"));
			return;
		}
		else if (upCommand.equalsIgnoreCase("pumonki")) {
			client.getCurrentChannel().handlePumonkiCommand(aLine.substring(command.length()));
			return;
		}
		else {
			// Unknown commands pass through with the command uppercased: "/whois bob" sends "WHOIS
			// bob".
			outLine = upCommand.toUpperCase() + aLine.substring(command.length());
		}
		log("  Command to Server : " + outLine);
		send(outLine);
		}
		catch (Exception e) {
			// Index errors from short or malformed input end here as a status message.
			status("ERROR sendCommand " + e);
			return;
		}
	}

	void sendCtcp(String ctcpLine, String aNick)
	{
		// CTCP requests travel as PRIVMSG wrapped in \001 characters.
		String s = "PRIVMSG " + aNick + " :\001" + ctcpLine + "\001";
		send(s);
		log("  CTCP send to " + aNick + " : " + ctcpLine);
	}

	void sendAction(String actionWord, String targetChannel)
	{
		String s = "PRIVMSG " + targetChannel + " :\001ACTION " + actionWord + "\001";
		send(s);
		log("=> " + nick + " " + actionWord, targetChannel);
	}

	void send(String txt, String targetChannel)
	{
		// Treats its text as user input, so a leading '/' runs a command instead of sending a raw
		// line.
		sendText(txt, targetChannel);
	}

	synchronized void send(String aLine)
	{
		// Synchronized so lines sent from the reader thread (PONG, CTCP replies, auto-joins) and
		// from user input never interleave; each line is JIS-encoded before writing.
		aLine = FormatUtil.encodeJis(aLine);
		if (dumpEnabled) { log("DUMP >> [" + aLine + "]"); }
		output.println(aLine);
	}

	void alert(String message)
	{
		status("* * * " + message);
	}

	void log(String line)
	{
		// Without a channel, output goes to whichever channel is current.
		log(line, this.client.getCurrentChannel().getName());
	}

	void log(String line, String channel)
	{
		this.client.output(line, channel);
	}

	String getNick() { return nick; }
	Date getLastActivity() { return lastActivity; }
	boolean isShowMonitorStatus() { return showMonitorStatus; }

}
