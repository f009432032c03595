/*
 * Checks AgentManager.formatToken, which builds a JSON error token. The signature has 300
 * characters cycling through the alphabet, so its cut can be matched exactly: characters 0–99 and
 * 200–299 are kept and joined by "--". A signature of exactly 200 characters stays whole.
 */
package dorlato.codeguard.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    /** Error tokens: 30 minutes of life; a signature over 200 characters keeps its first and last 100. */
    @Test
    public void formatTokenExpiryAndSignatureCut() throws Exception {
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < 300; i++) sig.append((char) ('a' + i % 26));
        long before = System.currentTimeMillis();
        JSONObject t = new JSONObject(AgentManager.formatToken("CG_X01", "status", sig.toString()));
        long validTo = Long.parseLong(t.getString("CG_VALIDTO"));
        // 30 * 60 * 1000L is 1,800,000 ms; the bounds use the time before and after the call,
        // because the exact moment the token was made is unknown.
        assertTrue(validTo >= before + 30 * 60 * 1000L && validTo <= System.currentTimeMillis() + 30 * 60 * 1000L);
        assertEquals(sig.substring(0, 100) + "--" + sig.substring(200), t.getString("CG_SIGNATURE"));
        assertEquals("CG_X01", t.getString("CODE_APP_INFO"));
        assertEquals("UNKNOWN", t.getString("CODE_GUARD_OS_RESULT"));
        String exact = sig.substring(0, 200);
        assertEquals(exact, new JSONObject(AgentManager.formatToken("a", "b", exact)).getString("CG_SIGNATURE"));
    }
}
