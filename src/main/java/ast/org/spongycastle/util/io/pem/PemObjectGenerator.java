/*
 * Source of a PemObject whose generation can fail with PemGenerationException.
 */
package ast.org.spongycastle.util.io.pem;

public interface PemObjectGenerator
{
    PemObject generate()
        throws PemGenerationException;
}
