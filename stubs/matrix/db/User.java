// Stand-in of the PLM server's Java API (not the server): a user, known by name.
package matrix.db;

public class User
{
    private final String name;

    public User(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
