// Stand-in of the PLM server's command shell (not the server): runs the commands that the program sends and
// that the stand-in's shell needs, on the context's in-memory data.
package com.matrixone.apps.domain.util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

public class MqlUtil
{
    /** The selects that add bus takes; modify bus also takes name and revision. */
    private static final List<String> SELECTS = Arrays.asList("policy", "current", "project", "reservedby",
            "reservedcomment", "majororder", "versionid");

    /** Runs one command, $1 … $n standing for the args, and returns its output. */
    public static String mqlCommand(Context context, String command, String[] args) throws FrameworkException
    {
        List<String> w = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command.trim().replaceAll(";$", ""));
        while (m.find())
        {
            String word = m.group(1) != null ? m.group(1) : m.group(2);
            w.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
        }
        // Only the commands below are understood, and any other throws "unknown command". The PLM
        // server's MQL shell, by contrast, accepts its full command language.
        switch ((w.get(0) + " " + w.get(1)).toLowerCase())
        {
            case "set context":
                context.setUser(w.get(3));
                return "";
            case "add policy":
                List<String[]> branches = new ArrayList<>();
                for (int i = 3; i + 5 < w.size(); i += 6)
                {
                    branches.add(new String[] { w.get(i + 1), w.get(i + 3), w.get(i + 5) });
                }
                context.policies.put(w.get(2), branches);
                return "";
            case "add bus":
                Map<String, String> added = new HashMap<>();
                added.put("type", w.get(2));
                added.put("name", w.get(3));
                added.put("revision", w.get(4));
                return store(context, String.valueOf(context.lastId + 1), added, w, 5, SELECTS);
            case "modify bus":
                List<String> selects = new ArrayList<>(SELECTS);
                selects.addAll(Arrays.asList("name", "revision"));
                store(context, w.get(2), new HashMap<>(object(context, w.get(2))), w, 3, selects);
                return "";
            case "connect bus":
                object(context, w.get(2));
                object(context, w.get(6));
                String id = String.valueOf(++context.lastId);
                Map<String, String> connection = new HashMap<>();
                connection.put("from", w.get(2));
                connection.put("to", w.get(6));
                connection.put("type", w.get(4));
                context.data.put(id, connection);
                return id;
            case "print bus":
                Map<String, String> printed = object(context, w.get(2));
                List<String> values = new ArrayList<>();
                for (String select : w.subList(4, w.size()))
                {
                    if (!select.equalsIgnoreCase("dump"))
                    {
                        values.add(printed.getOrDefault(select.toLowerCase(), ""));
                    }
                }
                return String.join(",", values);
            case "print policy":
                StringBuilder out = new StringBuilder("policy " + w.get(2));
                for (String[] b : policy(context, w.get(2)))
                {
                    out.append("\n    state[").append(b[0]).append("].signature[").append(b[1])
                            .append("].branch.name = ").append(b[2]);
                }
                return out.toString();
            case "approve bus":
                object(context, w.get(2)).put("approved", w.get(4));
                return "";
            case "promote bus":
                Map<String, String> promoted = object(context, w.get(2));
                for (String[] b : policy(context, promoted.get("policy")))
                {
                    if (b[0].equals(promoted.get("current")) && b[1].equals(promoted.get("approved")))
                    {
                        promoted.put("current", b[2]);
                        promoted.remove("approved");
                        return "";
                    }
                }
                throw new FrameworkException("no approved signature to promote business object " + w.get(2));
            case "execute program":
                return execute(context, w);
            default:
                throw new FrameworkException("unknown command: " + command);
        }
    }

    /** Sets the select and value pairs from w[from] on, refuses a type, name and revision already taken. */
    private static String store(Context context, String id, Map<String, String> object, List<String> w, int from,
            List<String> selects) throws FrameworkException
    {
        for (int i = from; i + 1 < w.size(); i += 2)
        {
            String select = w.get(i).toLowerCase();
            if (!selects.contains(select))
            {
                throw new FrameworkException("cannot set " + select);
            }
            object.put(select, w.get(i + 1));
        }
        for (Map.Entry<String, Map<String, String>> e : context.data.entrySet())
        {
            Map<String, String> other = e.getValue();
            if (!e.getKey().equals(id) && object.get("type").equals(other.get("type"))
                    && object.get("name").equals(other.get("name"))
                    && object.get("revision").equals(other.get("revision")))
            {
                throw new FrameworkException("business object " + object.get("type") + " " + object.get("name")
                        + " " + object.get("revision") + " already exists");
            }
        }
        context.data.put(id, object);
        context.lastId = Math.max(context.lastId, Integer.parseInt(id));
        return id;
    }

    private static Map<String, String> object(Context context, String id) throws FrameworkException
    {
        Map<String, String> object = context.data.get(id);
        if (object == null || !object.containsKey("name"))
        {
            throw new FrameworkException("no business object " + id);
        }
        return object;
    }

    private static List<String[]> policy(Context context, String name) throws FrameworkException
    {
        List<String[]> policy = context.policies.get(name);
        if (policy == null)
        {
            throw new FrameworkException("no policy " + name);
        }
        return policy;
    }

    /** execute program NAME [-method METHOD] [ARG …]: calls METHOD, or mxMain, on a new NAME_mxJPO. */
    private static String execute(Context context, List<String> w) throws FrameworkException
    {
        boolean named = w.size() > 4 && w.get(3).equalsIgnoreCase("-method");
        String[] args = w.subList(named ? 5 : 3, w.size()).toArray(new String[0]);
        try
        {
            Class<?> program = Class.forName(w.get(2) + "_mxJPO");
            Object result = program.getMethod(named ? w.get(4) : "mxMain", Context.class, String[].class).invoke(
                    program.getConstructor(Context.class, String[].class).newInstance(context, args), context, args);
            return result == null ? "" : result.toString();
        }
        catch (InvocationTargetException e)
        {
            throw new FrameworkException(String.valueOf(e.getCause().getMessage()));
        }
        catch (ReflectiveOperationException e)
        {
            throw new FrameworkException("no program or method: " + e.getMessage());
        }
    }
}
