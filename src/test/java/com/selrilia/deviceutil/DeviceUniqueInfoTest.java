/*
 * Checks that DeviceUniqueInfo makes one id per alias under the Robolectric application and
 * returns the stored id afterwards. The first test shows that ids differ between aliases and
 * survive across new instances, whichever constructor is used. The second shows that a supplied id
 * is stored only while the alias has none, and that a null context raises UniqueIdException.
 */
package com.selrilia.deviceutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.selrilia.deviceutil.exception.UniqueIdException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUniqueInfoTest {

    @Test
    public void idIsMadeOnceAndKeptPerAlias() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String first = new DeviceUniqueInfo().getDeviceUniqueId(context, "a").getUniqueId();
        assertFalse(first.isEmpty());
        // A new instance built with false still returns the id made for alias a, so the id
        // outlives the object that made it.
        assertEquals(first, new DeviceUniqueInfo(false).getDeviceUniqueId(context, "a").getUniqueId());
        assertNotEquals(first, new DeviceUniqueInfo().getDeviceUniqueId(context, "b").getUniqueId());
        assertEquals(new DeviceUniqueInfo().getDeviceUniqueId(context), new DeviceUniqueInfo().getDeviceUniqueId(context));
    }

    @Test
    public void givenIdIsKeptOnlyWhenNoneIs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceUniqueInfo info = new DeviceUniqueInfo(false);
        // The empty id comes back unchanged yet is not kept for alias c: the next call's hash1 is
        // accepted and then sticks.
        assertEquals("", info.getDeviceUniqueId(context, "c", "").getUniqueId());
        assertEquals("hash1", info.getDeviceUniqueId(context, "c", "hash1").getUniqueId());
        assertEquals("hash1", info.getDeviceUniqueId(context, "c", "hash2").getUniqueId());
        try {
            info.getDeviceUniqueId(null, "c", "hash1");
            fail();
        } catch (UniqueIdException expected) {
        }
    }
}
