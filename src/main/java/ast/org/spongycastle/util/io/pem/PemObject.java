/*
 * Holds a PEM type label, a read-only header list and content bytes, and serves as its own
 * generator by returning itself from generate. The two-argument constructor shares one static
 * empty unmodifiable list rather than allocating a new one.
 */
package ast.org.spongycastle.util.io.pem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PemObject
    implements PemObjectGenerator
{
    private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList());

    private String type;
    private List headers;
    private byte[] content;

    public PemObject(String type, byte[] content)
    {
        this(type, EMPTY_LIST, content);
    }

    public PemObject(String type, List headers, byte[] content)
    {
        this.type = type;
        // The wrapper blocks changes through getHeaders, but later changes to the caller's list
        // still show through it.
        this.headers = Collections.unmodifiableList(headers);
        this.content = content;
    }

    public String getType()
    {
        return type;
    }

    public List getHeaders()
    {
        return headers;
    }

    public byte[] getContent()
    {
        // The stored array itself is returned, so changes a caller makes to it reach this object.
        return content;
    }

    public PemObject generate()
        throws PemGenerationException
    {
        return this;
    }
}
