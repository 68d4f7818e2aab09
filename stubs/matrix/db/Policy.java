// Stand-in of the PLM server's Java API (not the server): a policy, known by name.
package matrix.db;

public class Policy
{
    private final String name;

    public Policy(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
