// Stand-in of the PLM server's Java API (not the server): the exception of its command shell.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException
{
    public FrameworkException(String message)
    {
        super(message);
    }
}
