/*
 * Checks a PEM object built from a type, a header list and content: generate returns the same
 * object, its headers are read through the list passed in, and the constructor without a list
 * gives no headers.
 */
package ast.org.spongycastle.util.io.pem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PemObjectTest {

    @Test
    public void pemObjectIsItsOwnGeneratorAndShowsLaterHeaderChanges() throws Exception {
        List<String> headers = new ArrayList<>();
        byte[] content = {1, 2, 3};
        PemObjectGenerator generator = new PemObject("CERTIFICATE", headers, content);
        PemObject pem = generator.generate();
        assertSame(generator, pem);
        // This header is added after construction, yet it is counted below.
        headers.add("Proc-Type: 4,ENCRYPTED");
        assertEquals("CERTIFICATE", pem.getType());
        assertEquals(1, pem.getHeaders().size());
        assertArrayEquals(content, pem.getContent());
        assertEquals(0, new PemObject("KEY", content).getHeaders().size());
    }
}
