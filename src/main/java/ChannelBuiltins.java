/*
 * Extends the Lisp interpreter with builtins for one chat window. apply compares each call's
 * symbol by identity with the symbols interned in the constructor. Those symbols answer queries
 * about the channel, its topic, the user's nick and its nick list, or run socket and level
 * commands. Sockets are kept in a table by name, so socOpen, socSend and socClose share them
 * across calls. The value bound to jppl drives getLevel, and the value bound to jaction drives
 * echoCommands.
 */
import java.util.Hashtable;
import java.util.Vector;

class ChannelBuiltins extends LispInterpreter {

    ChatWindow channel;

    public ChannelBuiltins(ChatWindow chan) {
        channel = chan;
        // Each symbol is interned once so apply can compare with ==, and markSymbols runs only
        // after all ten exist.
        channelSymbol = intern("channel");
        nicksSymbol = intern("nix");
        mySymbol = intern("myself");
        topicSymbol = intern("topic");
        jpplSymbol = intern("jppl");
        jactionSymbol = intern("jaction");
        socOpenSymbol = intern("socOpen");
        socCloseSymbol = intern("socClose");
        socSendSymbol = intern("socSend");
        setLevelSymbol = intern("setLevel");
        markSymbols();
    }

    LispCell channelSymbol;
    LispCell nicksSymbol;
    LispCell mySymbol;
    LispCell topicSymbol;
    LispCell jpplSymbol;
    LispCell jactionSymbol;
    LispCell socOpenSymbol;
    LispCell socCloseSymbol;
    LispCell socSendSymbol;
    LispCell setLevelSymbol;

    /**
     * Maps a socket name string to its open ServerConnection, with one entry per name.
     */
    Hashtable sockets = new Hashtable();

    /**
     * The body is the argument list passed to the socket and level helpers, and any symbol not
     * handled here gets noapplySymbol.
     */
    LispCell apply(LispCell symbol, LispCell body) {

        if (symbol == channelSymbol)
            return intern(channel.getName());

        else if (symbol == topicSymbol)
            return intern(channel.getTopic());

        else if (symbol == mySymbol)
            return intern(channel.getClient().getIrcConnection().getNick());

        else if (symbol == nicksSymbol) {
            Vector nicks = channel.getNicks();
            // Each nick becomes (name host level op count lastActive), built back to front. Each
            // entry is consed onto the front, so nicks a then b give ((b ...) (a ...)), the
            // reverse of the Vector order.
            LispCell list = emptyAtom;
            for (int i = 0; i < nicks.size(); i++) {
                ChannelNick channelNick = (ChannelNick) nicks.elementAt(i);
                LispCell code = cons(intern(channelNick.getLastActive().toString()),emptyAtom);
                code = cons(intern(String.valueOf(channelNick.getCount())),code);
                code = cons((channelNick.isOperator()) ? trueAtom : falseAtom, code);
                code = cons(intern(String.valueOf(channelNick.getLevel())),code);
                code = cons(intern(channelNick.getHost()),code);
                list = cons(cons(intern(channelNick.getName()),code),list);
            }
            return list;
        }

        else if (symbol == socOpenSymbol)
            return openSocket(body);

        else if (symbol == socCloseSymbol)
            return closeSocket(body);

        else if (symbol == socSendSymbol)
            return sendSocket(body);

        else if (symbol == setLevelSymbol)
            return setLevel(body);

        return noapplySymbol;

    }

    /**
     * True when the channel's Lisp has set jaction to the true atom, e.g. (def 'jaction 'true).
     */
    boolean echoCommands() {
        return jactionSymbol.valueStack.peek() == trueAtom;
    }

    /**
     * Gives 5 when jppl is an atom, when tokenizing the host on ~.@ yields false, when findMatch
     * finds nothing, or when the matched level is not a number.
     */
    public int getLevel(String host) {
        LispCell info = (LispCell)jpplSymbol.valueStack.peek();
        if (info.isAtom) {return 5;}
        LispCell hostSymbol = intern(host);
        LispCell tokenized = tokenize(hostSymbol,intern("~.@"));
        if (tokenized == falseAtom) {return 5;}
        LispCell matchPair = findMatch(tokenized,info);
        if (matchPair == falseAtom) {return 5;}
        // The matched pair's second element is a list headed by the level, so a match shaped
        // (pattern (7)) gives 7; the double is truncated to int.
        LispCell levelCons = matchPair.cdr.car;
        LispCell levelSymbol = levelCons.car;
        if (!levelSymbol.isNumber) {return 5;}
        return (int)levelSymbol.nval;
    }

    /**
     * Expects body (name host port). The new connection is built before the old one is closed, so
     * a failed open leaves any socket already under that name in place.
     */
    public LispCell openSocket(LispCell body){

        LispCell name = body.car;
        LispCell host = body.two();
        LispCell port = body.three();

        try {
            ServerConnection conn = new ServerConnection(name.text,host.text, (int)port.nval);
            // closeSocket reads only body.car, so passing the whole body closes any earlier socket
            // with this name before the new one is stored.
            closeSocket(body);
            sockets.put(name.text,conn);
        } catch (Exception e) {
            System.err.println("ERROR Opening Socket "+ host.text + " at " + port.nval);
            return emptyAtom;
        }

        return trueAtom;

    }


    public LispCell closeSocket(LispCell body){

      LispCell name = body.car;

      ServerConnection sc = (ServerConnection)sockets.remove(name.text);
      // not open, just forget about this
      if (sc == null) {return emptyAtom;}
      try {
         sc.close();
      } catch (Exception e) {
         System.err.println("ERROR Closing Socket "+ sc.getHost() + " at " + sc.getPort());
         return emptyAtom;
      }
      return trueAtom;

    }

    /**
     * Writes one line, then blocks for one reply line, which is returned as a symbol. An unknown
     * name or an I/O error gives emptyAtom.
     */
    public LispCell sendSocket(LispCell body){

        LispCell name = body.car;
        LispCell toSend = body.two();

        ServerConnection sc = (ServerConnection)sockets.get(name.text);
        // not open, just forget about this
        if (sc == null) {return emptyAtom;}

        try {
            sc.println(toSend.text);
            return intern(sc.readLine());
        } catch (Exception e) {
            System.err.println("ERROR Sending to Socket "+ sc.getHost() + " at " + sc.getPort());
            return emptyAtom;
        }

    }

    /**
     * Only the first nick whose name matches case-insensitively is changed, and the level cell is
     * returned. The number is cast to int, so 6.9 becomes 6.
     */
    public LispCell setLevel(LispCell body) {

        LispCell nick = body.car;
        LispCell level = body.two();
        String name = nick.text;
        int newLevel = (int)level.nval;

        Vector nicks = channel.getNicks();
        for (int i = 0; i < nicks.size(); i++) {
            ChannelNick channelNick = (ChannelNick) nicks.elementAt(i);
            if (channelNick.getName().equalsIgnoreCase(name)) {
                channelNick.setLevel(newLevel);
                return level;
            }
        }
        return emptyAtom;

    }

}
