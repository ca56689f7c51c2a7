/*
 * Checks that ResourcesUtil's singleton saves, loads and removes each preference type, and what
 * loads return for missing keys. The singleton is ready without starting the activity.
 */
package jp.elbeza.sensil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesUtilTest {

    @Test
    public void storesReadsBackAndRemovesEachType() {
        // VitaminApplication.onCreate has set the preferences up.
        ResourcesUtil prefs = ResourcesUtil.getInstance();
        prefs.saveBoolPreference("b", true);
        prefs.saveIntPreference("i", 7);
        // 1L << 40 is above int range, so this shows the long survives the round trip whole.
        prefs.saveLongPreference("l", 1L << 40);
        prefs.saveFloatPreference("f", 2.5f);
        prefs.saveStringPreference("s", "text");

        assertTrue(prefs.loadBoolPreference("b"));
        assertEquals(7, prefs.loadIntPreference("i"));
        assertEquals(1L << 40, prefs.loadLongPreference("l"));
        assertEquals(2.5f, prefs.loadFloatPreference("f"), 0f);
        assertEquals("text", prefs.loadStringPreference("s"));
        // A missing string gives the supplied default, or null with the one-argument load.
        assertEquals("default", prefs.loadStringPreference("missing", "default"));

        prefs.removePreference("s");
        assertFalse(prefs.isContainPreference("s"));
        assertNull(prefs.loadStringPreference("s"));
        assertTrue(prefs.isContainPreference("i"));

        // Clears every key, not just the ones written above.
        prefs.removePreferenceAll();
        assertFalse(prefs.isContainPreference("i"));
        // A missing int loads as 0.
        assertEquals(0, prefs.loadIntPreference("i"));
    }
}
