/*
 * Checks the CodeGuardDexEngine singleton's answers before any engine is loaded, and how
 * CodeGuardChallenge splits a challenge string on "::" into challenge, rule, certInfo and
 * osCheckList.
 */
package dorlato.codeguard.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeGuardDexEngineTest {

    /** The checks before an engine is loaded: none held, no digest, digest of other bytes. */
    @Test
    public void engineChecksBeforeLoading() {
        Context ctx = RuntimeEnvironment.getApplication();
        CodeGuardDexEngine engine = CodeGuardDexEngine.getInstance();
        // The singleton keeps its dex and digest between uses, so both are cleared first and the
        // dex is cleared again at the end.
        engine.setDex(null);
        engine.setMD(null);
        // Each missing piece has its own code: no dex gives 201, a dex with no digest gives 202,
        // and a digest these three bytes do not match gives 203.
        assertEquals("E101_ENGINE_LOAD_ERROR0_201", engine.makeRes(ctx, "c", "r", "1", "a::1", "NORMAL"));
        engine.setDex(new byte[] { 1, 2, 3 });
        assertEquals("E101_ENGINE_LOAD_ERROR0_202", engine.makeRes(ctx, "c", "r", "1", "a::1", "NORMAL"));
        engine.setMD("1B2M2Y8AsgTpgAmY7PhCfg==");
        assertEquals("E101_ENGINE_LOAD_ERROR0_203", engine.makeRes(ctx, "c", "r", "1", "a::1", "NORMAL"));
        engine.setDex(null);
    }

    @Test
    public void challengeParts() {
        CodeGuardChallenge ch = new CodeGuardChallenge("app", "1.0", "7");
        assertEquals("app::1.0", ch.getAppInfo());
        // Two fields fill challenge and rule, four fields also fill certInfo and osCheckList, and
        // encode returns the challenge part alone.
        ch.setChallenge("abc::SHA-256");
        assertEquals("abc", ch.challenge);
        assertEquals("SHA-256", ch.rule);
        assertEquals("abc", ch.encode());
        ch.setChallenge("def::MD5::not-a-cert::ROOT,EMU");
        assertEquals("def", ch.challenge);
        assertEquals("not-a-cert", ch.certInfo);
        assertEquals("ROOT,EMU", ch.osCheckList);
        CodeGuardChallenge single = new CodeGuardChallenge("app", "1.0", "7");
        // A string without "::" is not split, so challenge stays null.
        single.setChallenge("only");
        assertNull(single.challenge);
    }
}
