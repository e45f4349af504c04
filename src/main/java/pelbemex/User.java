/*
 * Holds a client's name and address, both fixed at construction; only the name can be read back.
 */
package pelbemex;

public class User
{

    private final String name;
    private final String ip;

    public User(String name, String ip)
    {
        this.name = name;
        this.ip = ip;
    }

    public String getName()
    {
        return name;
    }
}
