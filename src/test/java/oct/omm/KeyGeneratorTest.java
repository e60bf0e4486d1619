/*
 * Runs the key command's main entry point with command-line arguments and checks what it prints.
 * run captures System.out in a buffer and restores the old stream in finally, and key takes the
 * generated key out of that text. The tests generate keys, decode them with -d, and check the
 * messages for malformed keys and bad arguments.
 */
package oct.omm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import oct.omm.server.OmsKeyGenerator;

/** Issue 13: the key command. */
public class KeyGeneratorTest {

    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            OmsKeyGenerator.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static String key(String option, String date) {
        String out = run(option, date);
        // The marker text "The Generated Key is " is 21 characters long, so the key starts right
        // after it.
        return out.substring(out.indexOf("The Generated Key is ") + 21).trim();
    }

    @Test
    public void keysDecodeToTheirDateAndVersion() {
        // MMDDYY 123127: December 31st, '27; the last four digits are random for a trimmed key
        String trimmed = key("-gt", "123127");
        assertEquals(22, trimmed.length());
        // The expected TRIMMED flag is false only when the key's last four characters are 2187.
        assertEquals(String.format("Expire year is 27%nExpire month is 12%nExpire date is 31%nTRIMMED is %s%n",
            !trimmed.endsWith("2187")), run("-d", trimmed));
        assertEquals(String.format("Expire year is 30%nExpire month is 12%nExpire date is 31%nTRIMMED is false%n"),
            run("-d", key("-gf", "NEVER")));
    }

    @Test
    public void malformedKeysAreExpiredAndBadArgumentsPrintTheUsage() {
        String good = key("-gf", "063026");
        // Three bad keys: a five-character string, a good key with its fourth character replaced
        // by x, and a good key with its sixth digit raised by one mod 10 (7 becomes 8, 9 becomes
        // 0).
        for (String bad : new String[] {"12345", good.substring(0, 3) + "x" + good.substring(4),
                good.substring(0, 5) + (char) ('0' + (good.charAt(5) - '0' + 1) % 10) + good.substring(6)})
            assertTrue(bad, run("-d", bad).startsWith("The Key is expired!"));
        assertTrue(run("-x", "123127").startsWith("Usage: OmsKeyGenerator"));
        assertTrue(run("-gt").startsWith("Usage: OmsKeyGenerator"));
    }
}
