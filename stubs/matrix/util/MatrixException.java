// Stand-in of the PLM server's Java API (not the server): the exception its calls throw.
package matrix.util;

public class MatrixException extends Exception
{
    public MatrixException(String message)
    {
        super(message);
    }
}
