// Stand-in of the PLM server's command shell (not the server): reads commands from standard input, one a line,
// and prints each output, or "Error: MESSAGE" for a failed command.
import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.matrixone.apps.domain.util.MqlUtil;
import matrix.db.Context;

public class Mql
{
    public static void main(String[] args) throws Exception
    {
        Context context = new Context();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;)
        {
            if (line.trim().isEmpty())
            {
                continue;
            }
            try
            {
                String output = MqlUtil.mqlCommand(context, line, new String[0]);
                if (!output.isEmpty())
                {
                    System.out.println(output);
                }
            }
            catch (Exception e)
            {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }
}
