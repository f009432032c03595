/*
 * Checks RootCheckerRoutine.checkRooting against the main activity from a partial create,
 * recording each callback's passed flag and rule id into results. A first call with a refused
 * serial must produce no callback at all. Then sdkManager is replaced by reflection with a new
 * SDKManager, and the build tags are switched so one check sees test-keys and the next
 * release-keys.
 */
package com.selrilia.global.cn.bank.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ahnlab.enginesdk.SDKManager;
import com.ahnlab.enginesdk.rc.RootCheckInfo;
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main activity's rooting check (RootCheckerRoutine). The engine's licence (its serial number) is refused
 * here, so no check runs; behind it, with the engine's manager in place, the check tells a test-keys build from
 * a release build.
 */
@RunWith(RobolectricTestRunner.class)
public class RootCheckerRoutineTest {
    private final List<Object> results = new ArrayList<>();

    private void check(ShinhanChinaMainActivity activity, RootCheckerRoutine routine) {
        // The callback is a Kotlin function, so the lambda returns Unit.INSTANCE. info is ignored,
        // and each call adds exactly two entries.
        routine.checkRooting(activity, (passed, ruleId, info) -> {
            results.add(passed);
            results.add(ruleId);
            return Unit.INSTANCE;
        });
    }

    @Test
    public void licenceRefusedThenRootedBuildToldFromCleanOne() {
        ActivityController<ShinhanChinaMainActivity> controller = Robolectric.buildActivity(ShinhanChinaMainActivity.class);
        try {
            controller.create();
        } catch (RuntimeException stoppedAtHiddenLayout) {
            // the main layout's name is hidden
        }
        ShinhanChinaMainActivity activity = controller.get();
        RootCheckerRoutine routine = new RootCheckerRoutine("any-serial");
        check(activity, routine);
        // An empty list means the callback was never called, not that it reported a failure.
        assertTrue(results.isEmpty());

        // behind the licence: the engine's manager as a licensed start leaves it
        ReflectionHelpers.setField(routine, "sdkManager", ReflectionHelpers.callConstructor(SDKManager.class));
        ShadowBuild.setTags("test-keys");
        check(activity, routine);
        ShadowBuild.setTags("release-keys");
        check(activity, routine);
        // Four entries mean exactly two callbacks, in call order: test-keys first, then
        // release-keys.
        assertEquals(Arrays.asList(false, 1, true, null), results); // rooted: rule 1; clean: passed, no rule
    }
}
