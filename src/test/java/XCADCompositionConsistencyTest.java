/*
 * Checks the connect triggers of XCADCompositionConsistency_mxJPO against objects held in the
 * Context's in-memory data. Each test builds a source and a target with MQL commands sent through
 * MqlUtil, calls one trigger with the connection id, then reads the target back with print bus.
 * setUp must run first: it sets the user that isConnected and the reservation checks rely on, and
 * it defines policy P, whose branches the state changes follow. In the tests that call connect,
 * the source is bus 1, the target bus 2 and their connection 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs each trigger on a source object 1 connected to a target object 2 by connection 3, set up through the
 * stand-in's commands.
 */
public class XCADCompositionConsistencyTest
{
    /**
     * The trigger arguments hold only the connection id. connect yields 3 because set context and
     * add policy hand out no ids, and the two add bus calls take 1 and 2.
     */
    private static final String[] REL = { "3" };
    /**
     * JUnit makes a new test instance for each test, so each test starts on empty data with lastId
     * 0.
     */
    private Context context = new Context();

    @Before
    public void setUp() throws MatrixException
    {
        mql("set context user alice");
        // MqlUtil reads this six words at a time into the branches {A,S1,B}, {B,S2,C} and
        // {A,S3,C}. From A there are therefore two routes to C: directly by S3, or through B.
        mql("add policy P state A signature S1 branch B state B signature S2 branch C state A signature S3 branch C");
    }

    /** Adds the source with the given selects, the target and their connection. */
    private void connect(String source, String target) throws MatrixException
    {
        // The source's selects are added as extra select/value pairs. An empty string adds none,
        // since the command is split on whitespace.
        mql("add bus Part Engine 2 policy P " + source);
        mql("add bus Part Piston 1 policy P " + target);
        mql("connect bus 1 relationship Composition to 2");
    }

    private String mql(String command, String... args) throws MatrixException
    {
        return MqlUtil.mqlCommand(context, command, args);
    }

    private String target(String select) throws MatrixException
    {
        return mql("print bus 2 select $1 dump", select);
    }

    @Test
    public void mxMainNeedsAConnection() throws MatrixException
    {
        // A connected context, whose user was set in setUp, is expected to give 0. A new Context
        // has no user, so isConnected is false and mxMain must throw.
        assertEquals(0, new XCADCompositionConsistency_mxJPO(context, REL).mxMain(context, REL));
        Context desktop = new Context();
        try
        {
            new XCADCompositionConsistency_mxJPO(desktop, REL).mxMain(desktop, REL);
            fail();
        }
        catch (MatrixException e)
        {
            assertEquals("not supported on desktop client", e.getMessage());
        }
    }

    @Test
    public void transferRefusesOtherProject() throws MatrixException
    {
        connect("project X", "project X");
        // With both ends in project X the transfer is expected to pass.
        XCADCompositionConsistency_mxJPO.onConnectTransfer(context, REL);
        mql("modify bus 2 project Y");
        try
        {
            XCADCompositionConsistency_mxJPO.onConnectTransfer(context, REL);
            fail();
        }
        catch (MatrixException e)
        {
            // The message names both ends by type, name and revision.
            assertTrue(e.getMessage(), e.getMessage().contains("cannot connect Part Engine 2 to Part Piston 1"));
        }
    }

    @Test
    public void reserveFollowsTheSource() throws MatrixException
    {
        connect("", "");
        XCADCompositionConsistency_mxJPO.onConnectReserve(context, REL);
        // An unreserved source leaves the target unreserved.
        assertEquals("", target("reservedby"));
        // Passing the comment as $1 keeps "in work" a single word.
        mql("modify bus 1 reservedby alice reservedcomment $1", "in work");
        XCADCompositionConsistency_mxJPO.onConnectReserve(context, REL);
        // Both selects come back joined by a comma.
        assertEquals("alice,in work", mql("print bus 2 select reservedby reservedcomment dump"));
        // The source is now reserved by a user other than the context's alice, so a refusal is
        // expected.
        mql("modify bus 1 reservedby bob");
        try
        {
            XCADCompositionConsistency_mxJPO.onConnectReserve(context, REL);
            fail();
        }
        catch (MatrixException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("reserved by another user"));
        }
    }

    @Test
    public void reviseTakesSourceRevisionOrUndoes() throws MatrixException
    {
        connect("majororder 4", "versionid v7");
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, REL);
        // The target takes the source revision 2 and its majororder 4 but keeps its own versionid
        // v7.
        assertEquals("2,4,v7", mql("print bus 2 select revision majororder versionid dump"));
        mql("modify bus 2 revision 1");
        // A majororder that is not a number is expected to fail with NumberFormatException. The
        // catch then checks that the target revision is back at 1.
        mql("modify bus 1 majororder x");
        try
        {
            XCADCompositionConsistency_mxJPO.onConnectRevise(context, REL);
            fail();
        }
        catch (NumberFormatException e)
        {
            assertEquals("1", target("revision"));
        }
        // A Part Piston at revision 2 now exists beside the target. The trigger must return
        // normally and leave saved null, so any transaction it opened was committed or aborted.
        mql("add bus Part Piston 2 policy P");
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, REL);
        assertEquals(null, context.saved);
    }

    @Test
    public void chgCurrentPromotesAlongSignatures() throws MatrixException
    {
        connect("current C", "current A");
        // Redefining P drops the direct A to C branch, so C can be reached from A only through B,
        // along S1 and then S2.
        mql("add policy P state A signature S1 branch B state B signature S2 branch C");
        XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, REL);
        assertEquals("C", target("current"));
    }

    @Test
    public void chgCurrentTakesEitherBranchOrRefuses() throws MatrixException
    {
        connect("current C", "current A");
        XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, REL);
        assertEquals("C", target("current"));
        // From B only the S2 branch leads to C.
        mql("modify bus 2 current B");
        XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, REL);
        assertEquals("C", target("current"));
        // With the source back at A, no branch leads from C to A, so the trigger must refuse.
        mql("modify bus 1 current A");
        try
        {
            XCADCompositionConsistency_mxJPO.onConnectChgCurrent(context, REL);
            fail();
        }
        catch (MatrixException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("could not find any branch"));
        }
    }

    @Test(expected = MatrixException.class)
    public void missingParameterIsRefused() throws MatrixException
    {
        // Without the connection id the trigger must throw MatrixException.
        XCADCompositionConsistency_mxJPO.onConnectRevise(context, new String[0]);
    }
}
