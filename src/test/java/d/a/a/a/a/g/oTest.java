/*
 * Runs under Robolectric and checks each field of the value that o.a returns for the launcher icon
 * name, then checks that a null name gives null.
 */
package d.a.a.a.a.g;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.allalix.refreshrate.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class oTest {

    @Test
    public void iconRecordHoldsAppIconIdAndSizeAndNullForNoName() {
        o icon = o.a(RuntimeEnvironment.getApplication(), "ic_launcher");
        assertEquals("ic_launcher", icon.a);
        assertEquals(R.drawable.ic_launcher, icon.b);
        assertEquals(64, icon.c);
        assertEquals(64, icon.d_3);
        // Uses the same application context as the first call, so only the null name differs
        // between the two calls.
        assertNull(o.a(RuntimeEnvironment.getApplication(), null));
    }
}
