// Stand-in of the PLM server's Java API (not the server): transactions on the in-memory data.
package com.matrixone.apps.domain.util;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class ContextUtil
{
    /** Keeps a copy of the data to put back on abort. */
    public static void startTransaction(Context context, boolean update)
    {
        context.saved = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> e : context.data.entrySet())
        {
            context.saved.put(e.getKey(), new HashMap<>(e.getValue()));
        }
    }

    public static void commitTransaction(Context context)
    {
        context.saved = null;
    }

    public static void abortTransaction(Context context)
    {
        context.data = context.saved;
        context.saved = null;
    }
}
