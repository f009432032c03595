/*
 * Checks that the app_name resource ID in one R class has a fixed value, and that the Robolectric
 * application's app_name, read through another R class, is Bank.
 */
package syvitec.selvolio;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(0x7f100025, com.selrilia.example.shbdeviceuniqueid.R.string.app_name);
        assertEquals("Bank", c.getString(com.selrilia.global.cn.bank.R.string.app_name));
    }
}
