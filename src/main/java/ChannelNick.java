//
//  NICK stuff
//

class ChannelNick {
  String name;
  String host;
  boolean operator;
  ChatWindow channel;
  int count;
  /**
   * Starts at 5, the same default getLevel returns, and opIfNeeded acts only above it.
   */
  int level = 5;
  java.util.Date lastActive = new java.util.Date();

  ChannelNick(String nick, boolean op, ChatWindow ch){
    name = nick;
    host = "?";
    operator = op;
      channel = ch;
  }

  /**
   * An operator prints as bob@ 3, anyone else as bob 3.
   */
  public String toString(){
    return name + (operator ? "@ " : " ") + count;
  }

    /**
     * Bumps the activity count and stamps lastActive with the current time.
     */
    public void increment() {
        count++;
        lastActive = new java.util.Date(); // now!
    }

    public void setHost(String h) {
        // The level is recomputed from the host through the channel interpreter's jppl rules,
        // overwriting any level set earlier.
        level = channel.interpreter.getLevel(h);
        host = h;
    }

    public void opIfNeeded() {
        if (level > 5) {
            channel.client.getIrcConnection().
                sendText("/mode "+channel.getName()+" +o "+name,channel.getName());
        }
    }

    public void setName(String s) {
        name = s;
    }

    public void setOperator(boolean b) {
        operator = b;
    }

    public void setLevel(int i) {
        level = i;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public java.util.Date getLastActive() {
        return lastActive;
    }

    public boolean isOperator() {
        return operator;
    }

    public int getCount() {
        return count;
    }

    public int getLevel() {
        return level;
    }

    public ChatWindow getChannel() {
        return channel;
    }

}
