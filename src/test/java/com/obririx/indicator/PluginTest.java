/*
 * Tests the loading indicator overlay. Show(x, y) puts a spinning ImageView in a RelativeLayout
 * over the activity, aligned by the signs of x and y, and keeps the screen on. Hide makes it GONE,
 * drops the animation and clears that flag. The plugin keeps the layout, the view and a show count
 * in statics, which setUp clears and the helpers read by reflection. A second Show while shown
 * keeps the first position; one Hide hides the ring, and a new position is taken only after the
 * matching second Hide, as referenceCount traces.
 */
package com.obririx.indicator;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityMessages;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Rule public UnityMessages unity = new UnityMessages();
    private Activity activity;

    @Before
    public void setUp() {
        // The indicator keeps its overlay in statics for the process' life; each test starts a fresh game.
        for (String field : new String[] {"m_instance", "layout", "imgView"}) {
            ReflectionHelpers.setStaticField(Plugin.class, field, null);
        }
        // The count goes back to 0, so the first Show of each test positions the ring.
        ReflectionHelpers.setStaticField(Plugin.class, "refCount", 0);
        // Built after the reset, so the first Show creates the ring in this activity, which
        // showPutsSpinningRingTopLeftAndKeepsScreenOn checks with assertSame.
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
    }

    /**
     * Null until the first Show.
     */
    private ImageView ring() { return ReflectionHelpers.getStaticField(Plugin.class, "imgView"); }

    /**
     * getRules() is indexed by verb and holds RelativeLayout.TRUE for each rule that is set, 0
     * otherwise.
     */
    private int[] rules() { return ((RelativeLayout.LayoutParams) ring().getLayoutParams()).getRules(); }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void showPutsSpinningRingTopLeftAndKeepsScreenOn() {
        Plugin.SetSize(128);
        Plugin.Show(-1, 1);
        ImageView ring = ring();
        assertSame(activity, ring.getContext());
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertNotNull(ring.getAnimation());
        assertNotNull(ring.getDrawable());
        // The side scales with screen height against 1280: SetSize(128) on a 640-pixel-high
        // display gives 128 * 640 / 1280 = 64 pixels.
        int side = (int) (128 * activity.getResources().getDisplayMetrics().heightPixels / 1280f);
        assertEquals(side, ring.getLayoutParams().width);
        assertEquals(side, ring.getLayoutParams().height);
        // x -1 aligns left and y 1 aligns top.
        assertEquals(RelativeLayout.TRUE, rules()[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(RelativeLayout.TRUE, rules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertTrue(screenKeptOn());
    }

    @Test
    public void hideHidesRingAndClearsScreenOn() {
        Plugin.Show(0, 0);
        Plugin.Hide();
        assertEquals(View.GONE, ring().getVisibility());
        assertNull(ring().getAnimation());
        assertFalse(screenKeptOn());
    }

    @Test
    public void alignmentMapping() {
        Plugin.Show(0, 0);
        assertRules(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL);
        Plugin.Hide();
        // Any positive x aligns right and any negative y aligns bottom, so 5 behaves like 1; 0
        // centres on either axis.
        Plugin.Show(5, -1);
        assertRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
        assertEquals(View.VISIBLE, ring().getVisibility());
        assertTrue(screenKeptOn());
        Plugin.Hide();
        Plugin.Show(-1, 1);
        assertRules(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
    }

    private void assertRules(int x, int y) {
        // All six alignment verbs are checked, so a rule left over from an earlier Show fails as
        // well as a missing one.
        int[] rules = rules();
        for (int verb : new int[] {RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_HORIZONTAL,
                RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.ALIGN_PARENT_BOTTOM}) {
            assertEquals("rule " + verb, verb == x || verb == y ? RelativeLayout.TRUE : 0, rules[verb]);
        }
    }

    @Test
    public void referenceCount() {
        // Hide before any Show leaves no ring and throws nothing.
        Plugin.Hide();
        assertNull(ring());
        Plugin.Show(-1, 1);
        // A second Show while the first is active leaves the ring aligned left and top.
        Plugin.Show(1, -1);
        assertRules(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
        Plugin.Hide();
        assertEquals(View.GONE, ring().getVisibility());
        // This second Hide balances the two Shows, so the next Show moves the ring to the right
        // and bottom.
        Plugin.Hide();
        Plugin.Show(1, -1);
        assertEquals(View.VISIBLE, ring().getVisibility());
        assertRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    @Test
    public void callBackMessageSendsTitleAndMessage() {
        Plugin.SetGameObject("Indicator");
        // Title and message are sent as an object in the result field, not as a string.
        Plugin.callBackMessage("Notice", 0, "T", "hi");
        assertEquals("Indicator.CallBack: {\"function\":\"Notice\",\"return\":0,\"result\":{\"title\":\"T\",\"message\":\"hi\"}}",
                unity.last());
    }
}
