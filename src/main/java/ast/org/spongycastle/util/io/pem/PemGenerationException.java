/*
 * Checked I/O exception for PEM generation failures; it keeps its own optional cause, which
 * getCause returns, since super receives only the message.
 */
package ast.org.spongycastle.util.io.pem;

import java.io.IOException;

public class PemGenerationException
    extends IOException
{
    private Throwable cause;

    public PemGenerationException(String message, Throwable cause)
    {
        super(message);
        this.cause = cause;
    }

    public PemGenerationException(String message)
    {
        super(message);
    }

    public Throwable getCause()
    {
        return cause;
    }
}
