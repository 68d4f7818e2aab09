// Stand-in of the PLM server's Java API (not the server): the session's user and the server's data, in memory.
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context
{
    /** Objects and connections by id, each a map of selects to values; a connection has from, to and type. */
    public Map<String, Map<String, String>> data = new HashMap<>();
    /** Policies by name, each a list of branches {from state, signature, to state}. */
    public Map<String, List<String[]>> policies = new HashMap<>();
    /** The last id handed out. */
    public int lastId;
    /** A copy of the data kept while a transaction is open. */
    public Map<String, Map<String, String>> saved;
    private String user;

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public boolean isConnected()
    {
        return user != null;
    }
}
