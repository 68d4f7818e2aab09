// Stand-in of the PLM server's Java API (not the server): a connection between two objects.
package com.matrixone.apps.domain;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DomainRelationship
{
    private final String id;
    private DomainObject from;
    private DomainObject to;

    private DomainRelationship(String id)
    {
        this.id = id;
    }

    public static DomainRelationship newInstance(Context context, String id)
    {
        return new DomainRelationship(id);
    }

    /** Reads the two ends; an unknown id throws. */
    public void open(Context context) throws MatrixException
    {
        Map<String, String> connection = context.data.get(id);
        if (connection == null || !connection.containsKey("from"))
        {
            throw new MatrixException("no connection " + id);
        }
        from = new DomainObject(connection.get("from"));
        to = new DomainObject(connection.get("to"));
    }

    public DomainObject getFrom()
    {
        return from;
    }

    public DomainObject getTo()
    {
        return to;
    }
}
