/*
 * Checks Sha1Hasher against the standard SHA-1 digest of "abc", and checks that toHex writes each
 * byte as two lower-case, zero-padded digits, with -1 as ff.
 */
package cn.garrerex.hash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Sha1HasherTest {
    @Test
    public void hashIsTheHexSha1() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Hasher.getInstance().hash("abc"));
        assertEquals("0a00ff", Sha1Hasher.toHex(new byte[]{10, 0, -1}));
    }
}
