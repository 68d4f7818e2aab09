// Stand-in of the PLM server's Java API (not the server): a business object, its selects kept in the context.
package com.matrixone.apps.domain;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Policy;
import matrix.db.User;
import matrix.util.MatrixException;

public class DomainObject
{
    public static final String SELECT_NAME = "name";
    public static final String SELECT_REVISION = "revision";
    public static final String SELECT_CURRENT = "current";

    private final String id;
    private String typeNameRevision;

    public DomainObject(String id)
    {
        this.id = id;
    }

    public DomainObject(DomainObject object)
    {
        this(object.id);
    }

    /** Reads type, name and revision, that toString() then gives. */
    public void open(Context context) throws MatrixException
    {
        typeNameRevision = getInfo(context, "type") + " " + getInfo(context, SELECT_NAME) + " "
                + getInfo(context, SELECT_REVISION);
    }

    public String getId(Context context)
    {
        return id;
    }

    /** The object's value for the select, "" when unset. */
    public String getInfo(Context context, String select) throws MatrixException
    {
        Map<String, String> selects = context.data.get(id);
        if (selects == null)
        {
            throw new MatrixException("no business object " + id);
        }
        return selects.getOrDefault(select, "");
    }

    public void reserve(Context context, String comment) throws MatrixException
    {
        set(context, "reservedby", context.getUser());
        set(context, "reservedcomment", comment);
    }

    public User getProjectOwner(Context context) throws MatrixException
    {
        return new User(getInfo(context, "project"));
    }

    public Policy getPolicy(Context context) throws MatrixException
    {
        return new Policy(getInfo(context, "policy"));
    }

    public void setState(Context context, String state) throws MatrixException
    {
        set(context, SELECT_CURRENT, state);
    }

    public void addAsMajorRevision(Context context, String versionId, int order) throws MatrixException
    {
        set(context, "majororder", String.valueOf(order));
        set(context, "versionid", versionId);
    }

    private void set(Context context, String select, String value) throws MatrixException
    {
        getInfo(context, select);
        context.data.get(id).put(select, value);
    }

    @Override
    public String toString()
    {
        return typeNameRevision != null ? typeNameRevision : id;
    }
}
