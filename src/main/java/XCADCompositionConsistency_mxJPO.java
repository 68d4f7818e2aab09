import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.User;
import matrix.util.MatrixException;

/**
 * Provides the connection triggers keeping XCAD compositions consistent.
 */
public class XCADCompositionConsistency_mxJPO
{
    private static final String S_S_FORMAT = "%s,%s";

    /**
     * Constructor of the class.
     *
     * @param context
     *            the application context
     * @param args
     *            the arguments required for the constructor
     */
    public XCADCompositionConsistency_mxJPO(Context context, String[] args)
    {
    }

    /**
     * Program entry function for this class.
     *
     * @param context
     *            matrix.db.Context
     * @param args
     *            String[]
     * @return int
     * @throws MatrixException
     */
    public int mxMain(Context context, String[] args)
            throws MatrixException
    {
        // Running this program without a server connection is rejected.
        if (!context.isConnected())
        {
            throw new MatrixException("not supported on desktop client");
        }
        return 0;
    }

    /**
     * Check if a connection between two objects has proper ownership
     * to be able to connect.
     *
     * @param context
     * @param args
     *            - args[0] - connection path id
     * @throws MatrixException
     */
    public static void onConnectTransfer(Context context, String[] args)
            throws MatrixException
    {
        if (args.length < 1)
        {
            throw new MatrixException(
                    "Error: missing parameter 1 for trigger XCADCompositionConsistency_mxJPO::onConnectTransfer");
        }
        DomainRelationship connection = DomainRelationship.newInstance(context, args[0]);
        connection.open(context);
        User projectToOwner = connection.getTo().getProjectOwner(context);
        User projectFromOwner = connection.getFrom().getProjectOwner(context);
        // Owners are compared by name only. Both ends must have the same project owner for the
        // connect to proceed.
        if (!projectFromOwner.getName().equals(projectToOwner.getName()))
        {
            // Both objects are opened only to build a readable error message.
            DomainObject busFrom = new DomainObject(connection.getFrom());
            busFrom.open(context);
            DomainObject busTo = new DomainObject(connection.getTo());
            busTo.open(context);
            throw new MatrixException("Error: cannot connect " + busFrom + " to " + busTo + " because the owners or the collaborative spaces differ");
        }
    }

    /**
     * Check if a connection between two objects has proper reservation
     * to be able to connect, and reserve the target object like the source one.
     *
     * @param context
     * @param args
     *            - args[0] - connection path id
     * @throws MatrixException
     */
    public static void onConnectReserve(Context context, String[] args)
            throws MatrixException
    {
        if (args.length < 1)
        {
            throw new MatrixException(
                    "Error: missing parameter 1 for trigger XCADCompositionConsistency_mxJPO::onConnectReserve");
        }

        DomainRelationship connection = DomainRelationship.newInstance(context, args[0]);
        connection.open(context);
        DomainObject busFrom = new DomainObject(connection.getFrom());
        DomainObject busTo = new DomainObject(connection.getTo());
        String currentUser = context.getUser();
        String reservedBy = busFrom.getInfo(context, "reservedby");
        // If the source is not reserved, no check is made and the target's reservation is left as
        // it is.
        if (reservedBy != null && !reservedBy.isEmpty())
        {
            if (!reservedBy.equals(currentUser))
            {
                throw new MatrixException("Error: cannot connect " + busFrom + " to " + busTo + " because it is reserved by another user");
            }
            else
            {
                String reservedComment = busFrom.getInfo(context, "reservedcomment");
                // The target is reserved with the same comment as the source, so both ends of the
                // composition are held by the current user.
                busTo.reserve(context, reservedComment);
            }
        }
    }

    /**
     * Align the revision of the target object of a connection with the
     * revision of the source object.
     *
     * @param context
     * @param args
     *            - args[0] - connection path id
     * @throws MatrixException
     */
    public static void onConnectRevise(Context context, String[] args)
            throws MatrixException
    {
        if (args.length < 1)
        {
            throw new MatrixException(
                    "Error: missing parameter 1 for trigger XCADCompositionConsistency_mxJPO::onConnectRevise");
        }

        DomainRelationship connection = DomainRelationship.newInstance(context, args[0]);
        connection.open(context);
        DomainObject busFrom = new DomainObject(connection.getFrom());
        DomainObject busTo = new DomainObject(connection.getTo());
        String fromRevision = busFrom.getInfo(context, DomainObject.SELECT_REVISION);
        String toRevision = busTo.getInfo(context, DomainObject.SELECT_REVISION);
        if (!toRevision.equals(fromRevision))
        {
        	ContextUtil.startTransaction(context, true);
        	try 
        	{
        	    MQLCommand mql = new MQLCommand();

                // The current name is passed back unchanged, so only the revision of the target
                // changes. A modify that reports failure aborts the transaction.
                if (mql.executeCommand(context, "modify bus $1 revision $2 name $3;",
                        new String[] { busTo.getId(context), fromRevision, busTo.getInfo(context, DomainObject.SELECT_NAME) }))
                {
                    mql.executeCommand(context, "print bus $1 select $2 dump",
                            new String[] { busFrom.getId(context), "majororder" });
                    String fromMajorOrder = mql.getResult().trim();
                    mql.executeCommand(context, "print bus $1 select $2 dump",
                            new String[] { busTo.getId(context), "versionid" });
                    String lastVersionId = mql.getResult().trim();

                    // The target takes the source's major order. An empty or non-numeric
                    // majororder makes parseInt throw, and the transaction is then aborted.
                    busTo.addAsMajorRevision(context, lastVersionId, Integer.parseInt(fromMajorOrder));
                    ContextUtil.commitTransaction(context);
                }
                else
                {
                    ContextUtil.abortTransaction(context);
                }
    		}
    		catch (Exception e) 
    		{
                ContextUtil.abortTransaction(context);
                // The abort undoes the revision change before the exception reaches the trigger
                // caller.
                throw e;
			}
        }
    }

    /**
     * Bring the target object of a connection to the current state of the
     * source object.
     *
     * @param context
     * @param args
     *            - args[0] - connection path id
     * @throws MatrixException
     */
    public static void onConnectChgCurrent(Context context, String[] args)
            throws MatrixException

    {
        DomainRelationship connection = DomainRelationship.newInstance(context, args[0]);
        connection.open(context);
        DomainObject busFrom = new DomainObject(connection.getFrom());
        DomainObject busTo = new DomainObject(connection.getTo());
        String fromCurrent = busFrom.getInfo(context, DomainObject.SELECT_CURRENT);
        String toCurrent = busTo.getInfo(context, DomainObject.SELECT_CURRENT);
        if (!fromCurrent.equals(toCurrent))
        {
            Hashtable<String, Set<String>> transitions = new Hashtable<>();
            Hashtable<String, String> signatures = new Hashtable<>();
            parsePolicy(context, busTo.getPolicy(context).getName(), transitions, signatures);
            List<String> signatureList = new ArrayList<>();
            if (findSignaturePath(context, transitions, signatures, signatureList, fromCurrent, toCurrent, new HashSet<>(3)))
            {
    	    	ContextUtil.startTransaction(context, true);
    	    	try 
    	    	{
                    String busId = busTo.getId(context);
                    for (String signature : signatureList)
                    {
                        // Each approval must come before its promote, and the list order walks the
                        // states from toCurrent up to fromCurrent.
                        MqlUtil.mqlCommand(context, "Approve bus $1 signature $2", new String[] { busId, signature });
                        MqlUtil.mqlCommand(context, "Promote bus $1", new String[] { busId });
                    }
                    ContextUtil.commitTransaction(context);
				} 
    	    	catch (Exception e) 
    	    	{
    	    		ContextUtil.abortTransaction(context);
                    throw e;
				}
            }
            // This runs whether or not a signature path was found, and after the promotion
            // transaction has already been committed.
            busTo.setState(context, fromCurrent);
        }

    }

    /**
     * Walks the policy branches backwards from fromCurrent until toCurrent is
     * reached and collects the signatures to approve along the way.
     */
    private static boolean findSignaturePath(Context context, Hashtable<String, Set<String>> transitions, Hashtable<String, String> signatures, List<String> signatureList, String fromCurrent, String toCurrent, Set<String> prevStates)
            throws MatrixException
    {
        if (fromCurrent.equals(toCurrent))
        {
            return true;
        }
        // A state with no incoming branch ends the whole search with an exception only when it is
        // the start state; reached from a deeper branch, it is a dead end and the next branch is tried.
        if (!transitions.containsKey(fromCurrent))
        {
            if (!prevStates.isEmpty())
            {
                return false;
            }
            throw new MatrixException(XCADCompositionConsistency_mxJPO.class.getSimpleName() + "(could not find any branch leading to  state " + fromCurrent + ")");
        }
        Iterator<String> it = transitions.get(fromCurrent).iterator();
        while (it.hasNext())
        {
            String prevState = it.next();
            if (!prevStates.contains(prevState))
            {
                // prevStates is shared by all branches and never cleared, so each state is
                // explored at most once per search. This stops the walk from looping on cyclic
                // policies.
                prevStates.add(prevState);
                if (findSignaturePath(context, transitions, signatures, signatureList, prevState, toCurrent, prevStates))
                {
                    // Signatures are appended while the recursion unwinds, so the list runs from
                    // toCurrent forward. For branches A->B->C with fromCurrent C and toCurrent A,
                    // the list becomes [sig(A@B), sig(B@C)].
                    signatureList.add(signatures.get(prevState + "@" + fromCurrent));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the signature branches of a policy: transitions maps a target state
     * to its source states, signatures maps "source@target" to the signature name.
     */
    private static void parsePolicy(Context context, String policy, Hashtable<String, Set<String>> transitions, Hashtable<String, String> signatures)
            throws FrameworkException
    {
        String[] lines = MqlUtil.mqlCommand(context, "print policy $1 select  $2", new String[] { policy,
                "state.signature.branch.name" }).split("\n");

        // Groups are source state, signature and branch target. The line
        // "state[A].signature[S].branch.name = B" gives transitions B -> {A} and signatures "A@B"
        // -> S.
        Pattern p = Pattern.compile("[ ]*state\\[(.*)\\].signature\\[(.*)\\].branch.name[ ]*=[ ]*(.*)");

        for (String line : lines)
        {
            line = line.trim();
            // Output lines that do not start with "state" are ignored, such as the header line
            // naming the policy.
            if (line.startsWith("state"))
            {
                Matcher m = p.matcher(line);
                if (m.matches() && m.groupCount() == 3)
                {
                    String fromState = m.group(1);
                    String signatureWithApprove = m.group(2);
                    String toState = m.group(3);
                    if (!transitions.containsKey(toState))
                    {
                        transitions.put(toState, new HashSet<>());
                    }
                    // A target state reached from several source states keeps all of them, so the
                    // backward walk can try each branch.
                    transitions.get(toState).add(fromState);
                    signatures.put(fromState + "@" + toState, signatureWithApprove);
                }
            }
        }
    }
}
