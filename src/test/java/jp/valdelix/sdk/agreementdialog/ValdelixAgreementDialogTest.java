/*
 * Robolectric tests for the agreement store, its generated HTML pages, the JavaScript bridge and
 * the dialog fragment. Stored values are JSON kept in shared preferences under a SHA-256 hashed
 * key; getByJson flattens them to plain values, while getWithTime keeps a time beside each value.
 * Each test sets the application as the settings context, clears the dialog resource and installs
 * a listener that appends every status callback to statuses.
 */
package jp.valdelix.sdk.agreementdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValdelixAgreementDialogTest {
    /**
     * Filled by the listener from setUp in callback order, so an empty list means no callback
     * fired.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        ValdelixSettings.setContext(RuntimeEnvironment.getApplication());
        ValdelixAgreementDialog.setResource(null);
        ValdelixAgreementDialog.setListener(new ValdelixAgreementDialog.Listener() {
            public void callback(int status) {
                statuses.add(status);
            }
        });
    }

    @Test
    public void putReplacesWhilePutForInitKeepsSavedValues() throws Exception {
        // putByJson overwrites the keys it names, while putForInitByJson only adds keys not yet
        // saved, so a stays "1" and c is added after b.
        ValdelixAgreementDialog.putByJson("{\"a\":\"1\",\"b\":2}");
        ValdelixAgreementDialog.putForInitByJson("{\"a\":\"9\",\"c\":true}");
        assertEquals("{\"a\":\"1\",\"b\":2,\"c\":true}", ValdelixAgreementDialog.getByJson());
        ValdelixAgreementDialog.putByJson("{\"a\":\"9\"}");
        assertEquals("9", ValdelixAgreementDialog.get().getString("a"));
        // Values written through putByJson come back from getWithTime as objects that carry a time
        // field.
        assertTrue(ValdelixAgreementDialog.getWithTime().getJSONObject("a").has("time"));
    }

    @Test
    public void getFlattensValuesAndDropsEntriesWithout() throws Exception {
        // A stored object with a value field is flattened to that value, so d becomes "x". An
        // object without one, such as e, is dropped from getByJson but kept whole by getWithTime.
        // The time 5 given for d is kept, not replaced.
        ValdelixAgreementDialog.putByJson("{\"d\":{\"value\":\"x\",\"time\":5},\"e\":{\"other\":1}}");
        assertEquals("{\"d\":\"x\"}", ValdelixAgreementDialog.getByJson());
        assertEquals(5, ValdelixAgreementDialog.getWithTime().getJSONObject("d").getInt("time"));
        assertEquals(1, ValdelixAgreementDialog.getWithTime().getJSONObject("e").getInt("other"));
    }

    @Test
    public void unparsableOrUndecryptableTextIsIgnored() {
        ValdelixAgreementDialog.putByJson("{\"a\":\"1\"}");
        // Text that is not valid JSON is dropped by both put methods, leaving a as "1".
        ValdelixAgreementDialog.putByJson("not json");
        ValdelixAgreementDialog.putForInitByJson("{a:");
        assertEquals("{\"a\":\"1\"}", ValdelixAgreementDialog.getByJson());
        ValdelixAgreementDialog.setResourceByJson("{\"title\":\"T\"}");
        // A broken resource keeps the previous one, so the title stays "T".
        ValdelixAgreementDialog.setResourceByJson("{\"title\":");
        assertEquals("T", ValdelixAgreementDialog.getTitle());
        // Writing unreadable text straight under the storage key makes getByJson fall back to an
        // empty object.
        Utils.setSharedPreferenceDataString(null, EncryptionUtils.sha256("ValdelixCommonAgreementData"), "garbage");
        assertEquals("{}", ValdelixAgreementDialog.getByJson());
    }

    @Test
    public void pageOfTypeOneHasRadiosCheckboxesAndSavedValues() {
        ValdelixAgreementDialog.setSample(1);
        // The checked marks follow the defaults, so q1 stays checked although 2 is saved; the
        // saved values reach the page through the initvalues script variable instead.
        ValdelixAgreementDialog.putByJson("{\"personalized\":\"2\"}");
        String html = ValdelixAgreementDialog.getHtml();
        assertTrue(html.contains("<input type=\"radio\" id=\"q1\" name=\"personalized\" value=\"1\" checked >"));
        assertTrue(html.contains("<input type=\"radio\" id=\"q2\" name=\"personalized\" value=\"2\"  >"));
        // On type one pages the checkbox row follows a separator row, and no row uses colspan.
        assertTrue(html.contains("<tr><th></th><td class=\"v-separator\">&nbsp;</td></tr><tr><th class=\"chkbtn\">"
                + "<input type=\"checkbox\" id=\"q3\" name=\"agreement\" value=\"true\" checked >"));
        assertTrue(html.contains("var initvalues = {\"personalized\":\"2\"};"));
        assertFalse(html.contains("colspan"));
        // A constant entry renders as a disabled input: defaultvalue "1" gives value true, and no
        // defaultvalue gives value 1. explaination may be a string or an array.
        ValdelixAgreementDialog.setResourceByJson("{\"values\":[{\"label\":\"x\",\"explaination\":\"X\","
                + "\"type\":\"constant\",\"defaultvalue\":\"1\"},{\"label\":\"y\",\"explaination\":[\"Y\"],\"type\":\"constant\"}]}");
        html = ValdelixAgreementDialog.getHtml();
        assertTrue(html.contains("name=\"x\" value=\"true\"  disabled>"));
        assertTrue(html.contains("name=\"y\" value=\"1\"  disabled>"));
    }

    @Test
    public void buttonsFollowTheLayoutOfTypesTwoAndThree() {
        ValdelixAgreementDialog.setSample(2);
        String html = ValdelixAgreementDialog.getHtml2();
        // Type two puts yes before no and leaves adAgreement unchecked, while types three and four
        // put no first.
        assertTrue(html.indexOf("id=\"yes\"") < html.indexOf("id=\"no\""));
        assertTrue(html.contains("name=\"adAgreement\" value=\"true\"  />"));
        assertTrue(html.contains(">同意する</button>"));
        ValdelixAgreementDialog.setSample(3);
        html = ValdelixAgreementDialog.getHtml2();
        assertTrue(html.indexOf("id=\"no\"") < html.indexOf("id=\"yes\""));
        assertTrue(html.contains("name=\"question1\" value=\"true\" checked />"));
        ValdelixAgreementDialog.setSample(4);
        // Type four uses getHtml3, whose text rows span two columns, and leaves approval2's second
        // choice and agreement4 unchecked.
        html = ValdelixAgreementDialog.getHtml3();
        assertTrue(html.indexOf("id=\"no\"") < html.indexOf("id=\"yes\""));
        assertTrue(html.contains("<tr><td colspan=2>このアプリで集客において個人情報を利用する事を</td></tr>"));
        assertTrue(html.contains("id=\"q4\" name=\"approval2\" value=\"2\"  >"));
        assertTrue(html.contains("&nbsp;</td></tr><tr><td colspan=2>お客様のプレイデータ"));
        assertTrue(html.contains("id=\"c1\" name=\"agreement4\" value=\"true\"  >"));
    }

    @Test
    public void pageBridgeInitializesAndRecordsChanges() {
        ValdelixJSObject bridge = new ValdelixJSObject();
        ValdelixAgreementDialog.putByJson("{\"a\":\"saved\"}");
        // initAgreement keeps the saved a and only adds page keys not yet stored, such as b,
        // without notifying the listener.
        bridge.initAgreement("{\"a\":\"page\",\"b\":\"page\"}");
        assertEquals("{\"a\":\"saved\",\"b\":\"page\"}", ValdelixAgreementDialog.getByJson());
        assertTrue(statuses.isEmpty());
        // recordAgreement overwrites values, sets STATUS_CHANGED and calls the listener exactly
        // once.
        bridge.recordAgreement("{\"a\":\"changed\"}");
        assertEquals("{\"a\":\"changed\",\"b\":\"page\"}", ValdelixAgreementDialog.getByJson());
        assertEquals(ValdelixAgreementDialog.STATUS_CHANGED, ValdelixAgreementDialog.getStatus());
        assertEquals(List.of(ValdelixAgreementDialog.STATUS_CHANGED), statuses);
    }

    @Test
    public void dialogOutlivesActivityRecreationAndStillCloses() {
        ActivityController<KonamiIabUnityPlayerActivity> game = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
        ValdelixAgreementDialogFragment.start(game.get(), 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity must leave the dialog showing, and the static dismiss must still
        // close it and set STATUS_CLOSED after the activity it was started on is gone.
        game.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ValdelixAgreementDialogFragment.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ValdelixAgreementDialog.STATUS_CLOSED, ValdelixAgreementDialog.getStatus());
    }
}
