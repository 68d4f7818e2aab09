// Stand-in of the PLM server's Java API (not the server): runs a command of the stand-in's shell.
package matrix.db;

import com.matrixone.apps.domain.util.MqlUtil;
import matrix.util.MatrixException;

public class MQLCommand
{
    private String result = "";

    /** Runs the command; true with its output in getResult(), false when it fails. */
    public boolean executeCommand(Context context, String command, String[] args) throws MatrixException
    {
        try
        {
            result = MqlUtil.mqlCommand(context, command, args);
            return true;
        }
        catch (Exception e)
        {
            result = "";
            return false;
        }
    }

    public String getResult()
    {
        return result;
    }
}
