/*
 * Tests PasswordTool, which encrypts configuration passwords and restores them, along with its
 * command-line entry point and the version banner. stderrOf swaps System.err for a UTF-8 buffer
 * while main runs, then restores the stream in a finally block. Later output therefore reaches the
 * console again even if main throws.
 */
package cfca.sadk.tls.kse;

import static org.junit.jupiter.api.Assertions.*;

import cfca.sadk.tls.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The command-line tools: password.sh (PasswordTool) and the version banner. */
class ToolsTest {

    private static final String SHORT_MESSAGE = "the length of encrypted password must be more than 16!";

    private static String stderrOf(String... args) throws Exception {
        PrintStream saved = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true, "UTF-8"));
        try {
            PasswordTool.main(args);
        } finally {
            System.setErr(saved);
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    @Test
    void encryptedPasswordDecryptsBackAndPlainOnePassesThrough() throws Exception {
        String encrypted = PasswordTool.encrypt("s3cret");
        assertTrue(encrypted.startsWith("ENCRYPT@"), encrypted);
        assertEquals("s3cret", PasswordTool.decrypt(encrypted));
        assertNotEquals(encrypted, PasswordTool.encrypt("s3cret"), "a random IV per encryption");
        // A value without the ENCRYPT@ prefix comes back as is; the second argument only names the
        // field in error messages.
        assertEquals("sample123", PasswordTool.restored("sample123", "scerPass"));
        // the ENCRYPT@ value shipped in config/tls-device.cfg
        String shipped = new CertBean("config/tls-device.cfg").getSigSM2FilePass();
        assertTrue(shipped.startsWith("ENCRYPT@"), shipped);
        assertEquals("sample123", PasswordTool.restored(shipped, "scerPass"));
    }

    @Test
    void mainPrintsUsageOrTheEncryptedPassword() throws Exception {
        // With no arguments, main prints the usage line.
        assertTrue(stderrOf().contains("command: password.sh <password>"));

        String out = stderrOf("s3cret");
        // main may print other lines too, so the line starting with ENCRYPT@ is picked out; \R
        // matches any kind of line break.
        String line = Arrays.stream(out.split("\\R")).filter(l -> l.startsWith("ENCRYPT@")).findFirst()
                .orElseThrow(() -> new AssertionError("no ENCRYPT@ line in: " + out));
        assertEquals("s3cret", PasswordTool.decrypt(line.trim()));
    }

    @Test
    void shortOrBrokenEncryptedPasswordsFail() {
        // An ENCRYPT@ value with a 15-character body fails with the exact length message.
        Exception shortOne = assertThrows(Exception.class, () -> PasswordTool.decrypt("ENCRYPT@abcdefghijklmno"));
        assertEquals(SHORT_MESSAGE, shortOne.getMessage());

        // restored wraps the decrypt failure in an exception naming the field and keeps the
        // original as its cause.
        Exception wrapped = assertThrows(Exception.class, () -> PasswordTool.restored("ENCRYPT@abc", "ecerPass"));
        assertEquals("ecerPass restored password failure", wrapped.getMessage());
        assertEquals(SHORT_MESSAGE, wrapped.getCause().getMessage());
    }

    @Test
    void versionBannerNamesTheRelease() {
        assertTrue(Version.version().build().contains("v3.4.3.1-20221219"));
    }
}
