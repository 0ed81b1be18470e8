/*
 * Tests the billing wrapper through two activities. The player activity reports to lambdas the
 * test passes in, recorded in got. Game, a subclass of the base game activity, reports through the
 * overridden native methods, recorded in natives. Answers arrive asynchronously, so next() waits
 * for each one and removes it, keeping results in order. Where the device cannot produce a case,
 * tests reach private state by reflection: the product cache, and the listeners handed to the
 * library's billing client, which are then invoked directly.
 */
package jp.obririx.android.common.iab;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Billing calls on the running activities. Without the Play Store the real billing library answers code 3 on
 * connect and -1 (SERVICE_DISCONNECTED) on queries and flows.
 */
@RunWith(RobolectricTestRunner.class)
public class KonamiIabTest {
    /**
     * One-time product details: 1990000 micros is 1990000 / 1000000 = 1.99 JPY, the price
     * getReceiptPricesCachedDetails expects.
     */
    private static final String INAPP = "{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"G\",\"name\":\"G\","
            + "\"description\":\"d\",\"skuDetailsToken\":\"t\",\"oneTimePurchaseOfferDetails\":"
            + "{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"JPY\",\"formattedPrice\":\"2\"}}";
    /**
     * One subscription offer with a single pricing phase of 500000 micros, which is 0.5 USD.
     */
    private static final String OFFER = "{\"basePlanId\":\"m\",\"offerIdToken\":\"o\",\"offerTags\":[],\"pricingPhases\":"
            + "[{\"priceAmountMicros\":500000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"1\","
            + "\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}";

    /** Stands for the game's native library: records what reaches the native methods. */
    public static class Game extends KonamiIabBaseGameActivity {
        /**
         * Synchronized because billing callbacks add entries while next() reads and removes them
         * on the test thread.
         */
        final List<String> natives = Collections.synchronizedList(new ArrayList<>());
        /**
         * Each native method records its arguments as one string, such as "buy 5 null".
         */
        @Override public void nativeKonamiIabInitializationFinished(boolean z) { natives.add("init " + z); }
        @Override public void nativeOnBuyFinished(BillingResult r, Purchase p) { natives.add("buy " + r.getResponseCode() + " " + p); }
        @Override public void nativeOnGetItemProductDetailsFinished(BillingResult r, List<ProductDetails> l) { natives.add("details " + r.getResponseCode() + " " + l); }
        @Override public void nativeOnConsumeFinished(BillingResult r, Purchase p) { natives.add("consume " + r.getResponseCode()); }
    }

    /**
     * The same kind of record for the player activity's callbacks.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<>());
    private KonamiIabUnityPlayerActivity activity;
    private Game game;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    /** Lets the library's threads answer; returns the first thing recorded in list. */
    private static String next(List<String> list) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so results
        // posted there are delivered.
        for (int i = 0; i < 500 && list.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returning "nothing" on timeout keeps assertion messages readable;
        // disconnectReconnectsOnlyWhileTheFlagIsOn expects exactly that value.
        return list.isEmpty() ? "nothing" : list.remove(0);
    }

    private void initialize() throws InterruptedException {
        // Registers the init and buy listeners; without a billing service the connection reports
        // false. handed() needs the client this call creates.
        activity.initializeIAB(ok -> got.add("init " + ok), (r, p) -> got.add("buy " + r.getResponseCode() + " " + p));
        assertEquals("init false", next(got));
    }

    private static ProductDetails details(String json) throws Exception {
        // The library builds ProductDetails from JSON through a non-public String constructor,
        // reached here by reflection.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    private static ProductDetails subs(String id, int offers) throws Exception {
        String list = String.join(",", Collections.nCopies(offers, OFFER));
        // Swaps id and type, then replaces the trailing oneTimePurchaseOfferDetails object, which
        // closes the JSON with "}}", with an array of that many copies of OFFER; subs("duo", 2)
        // has two offers.
        return details(INAPP.replace("gem", id).replace("\"inapp\"", "\"subs\"")
                .replaceFirst("\"oneTimePurchaseOfferDetails\":\\{.*\\}\\}$", "\"subscriptionOfferDetails\":[" + list + "]}"));
    }

    private static Purchase purchase(String fields) throws Exception {
        // A non-empty fields string starts with a comma; purchase("") holds only productId gem_100
        // and a token.
        return new Purchase("{\"productId\":\"gem_100\",\"purchaseToken\":\"tok\"" + fields + "}", "sig");
    }

    /** Puts details in the game activity's cache, as a successful getItemProductDetails does. */
    @SuppressWarnings("unchecked")
    private void cache(ProductDetails... list) throws Exception {
        Field f = KonamiIabBaseGameActivity.class.getDeclaredField("mProductMap");
        f.setAccessible(true);
        // The cache is keyed by product id, which is how getReceipt and buyItem find entries.
        for (ProductDetails d : list) ((Map<String, ProductDetails>) f.get(game)).put(d.getProductId(), d);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The listener of the given type that initializeIAB handed to the billing library. */
    private <T> T handed(Class<T> type) throws Exception {
        // Goes from the activity's client to the library's billing client, then searches that for
        // the listener.
        return find(field(field(activity, "konamiIabClient"), "billingClient"), type, 1);
    }

    private static <T> T find(Object o, Class<T> type, int depth) throws Exception {
        for (Field f : o.getClass().getDeclaredFields()) {
            // Statics and primitives cannot hold a listener, so they are skipped.
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
            f.setAccessible(true);
            Object v = f.get(o);
            if (type.isInstance(v)) return type.cast(v);
            // Recursion follows only objects from the billing library's package, and depth bounds
            // it: from handed() it scans the billing client's fields and the fields of those
            // library objects.
            if (v != null && depth > 0 && v.getClass().getName().startsWith("com.android.billingclient")) {
                T found = find(v, type, depth - 1);
                if (found != null) return found;
            }
        }
        // Null when no field at those levels holds the type.
        return null;
    }

    @Test
    public void initializeConnectsAndReportsTheDeviceAnswer() throws Exception {
        initialize();
        // Without a connection, payments are unavailable, the connection state reads 0 and
        // endConnection returns false.
        assertFalse(activity.canMakePayment());
        assertEquals(0, activity.getConnectionState());
        assertFalse(activity.endConnection());
        // The game activity's own initialization reports the same failed connect to its native
        // method.
        game.initializeIAB();
        assertEquals("init false", next(game.natives));
    }

    @Test
    public void queriesReportServiceDisconnected() throws Exception {
        initialize();
        activity.getInventory("inapp", (r, l) -> got.add("inventory " + r.getResponseCode() + " " + l));
        // Queries fail with -1 and an empty list rather than null.
        assertEquals("inventory -1 []", next(got));
        activity.getItemProductDetails("subs", new String[] {"vip"}, (r, l) -> got.add("details " + r.getResponseCode() + " " + l));
        assertEquals("details -1 []", next(got));
        game.initializeIAB(null);
        game.getItemProductDetails("inapp", new String[] {"gem"});
        assertEquals("details -1 []", next(game.natives));
        // A failed details query leaves the cache empty.
        assertNull(game.getCachedItemProductDetails("gem"));
    }

    @Test
    public void buyItemReportsThroughTheBuyListener() throws Exception {
        initialize();
        activity.buyItem(details(INAPP), 0, "user", "profile");
        assertEquals("buy -1 null", next(got));
        game.initializeIAB(null);
        // An uncached product returns 5 and reports the same code to the native buy method, with
        // no purchase.
        assertEquals(5, game.buyItem("gem", 0, "user", "profile"));
        assertEquals("buy 5 null", next(game.natives));
    }

    @Test
    public void consumeAndAcknowledge() throws Exception {
        initialize();
        Purchase p = purchase("");
        // The consume callback receives the very Purchase passed in, checked by identity.
        activity.consumeItem(p, (r, q) -> got.add("consume " + r.getResponseCode() + " " + (q == p)));
        assertEquals("consume -1 true", next(got));
        activity.acknowledgePurchase(p, r -> got.add("ack " + r.getResponseCode()));
        assertEquals("ack -1", next(got));
        game.initializeIAB(null);
        game.consumeItem(p);
        assertEquals("consume -1", next(game.natives));
    }

    @Test
    public void upgradeSubscription() throws Exception {
        initialize();
        activity.upgradeSubscription(subs("vip", 1), "old", "o", 1);
        assertEquals("buy -1 null", next(got));
        game.initializeIAB(null);
        // While uncached, the upgrade returns 5 like buyItem; once cached, it returns -1, the
        // disconnected answer.
        assertEquals(5, game.upgradeSubscription("vip", "old", "o", 1));
        assertEquals("buy 5 null", next(game.natives));
        cache(subs("vip", 1));
        assertEquals(-1, game.upgradeSubscription("vip", "old", "o", 1));
    }

    @Test
    public void featureChecksInAppMessagesAndConfig() throws Exception {
        initialize();
        // Every feature check is false while disconnected.
        assertFalse(activity.isSubscriptionsSupported() || activity.isInAppMessagingSupported()
                || activity.isPriceChangeConfirmationSupported() || activity.isSubscriptionUpgradeSupported()
                || activity.isProductDetailsSupported());
        activity.getBillingConfigAsync((r, c) -> got.add("config " + r.getResponseCode() + " " + c));
        assertEquals("config -1 null", next(got));
        game.initializeIAB(null);
        assertEquals(-1, game.showInAppMessages());
    }

    @Test
    public void purchaseHelpers() throws Exception {
        // These helpers read only the purchase JSON and need no connection.
        Purchase p = purchase(",\"obfuscatedAccountId\":\"acc\",\"obfuscatedProfileId\":\"prof\"");
        assertEquals("gem_100", activity.getProduct(p));
        assertEquals(Arrays.asList("gem_100"), activity.getProducts(p));
        assertEquals("gem_100", activity.getSku(p));
        assertEquals(Arrays.asList("gem_100"), activity.getSkus(p));
        assertEquals("acc", activity.getObfuscatedAccountId(p));
        assertEquals("prof", activity.getObfuscatedProfileId(p));
        assertEquals("", activity.getObfuscatedAccountId(purchase("")) + activity.getObfuscatedProfileId(purchase("")));
        assertEquals(KonamiIabClient.KONAMI_ANDROID_IAB_VERSION_NAME, activity.getVersionName());
        KonamiIabBaseActivity base = Robolectric.buildActivity(KonamiIabBaseActivity.class).setup().get();
        assertTrue(base.isFindSku(p, "gem_100"));
        // Without cached details, the receipt carries the original JSON and the signature, with
        // price 0 and currency "XXX".
        JSONObject receipt = new JSONObject(game.getReceipt(p));
        assertEquals(p.getOriginalJson(), receipt.getString("receipt"));
        assertEquals("sig", receipt.getString("signature"));
        assertEquals(0, receipt.getInt("price"));
        assertEquals("XXX", receipt.getString("currency"));
    }

    @Test
    public void purchasesListenerAutoAcknowledgesOnlyNewPurchasedOnes() throws Exception {
        initialize();
        PurchasesUpdatedListener listener = handed(PurchasesUpdatedListener.class);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        Purchase fresh = purchase(",\"acknowledged\":false");
        // The acknowledge result (-1 here) replaces the update's OK for a new, purchased, unacknowledged purchase.
        listener.onPurchasesUpdated(ok, Collections.singletonList(fresh));
        assertEquals("buy -1 " + fresh, next(got));
        // A purchase without an acknowledged field, and one with purchaseState 4, are passed on
        // with the update's OK unchanged.
        for (Purchase p : Arrays.asList(purchase(""), purchase(",\"acknowledged\":false,\"purchaseState\":4"))) {
            listener.onPurchasesUpdated(ok, Collections.singletonList(p));
            assertEquals("buy 0 " + p, next(got));
        }
        // A failed update keeps its own code, 1 for USER_CANCELED; no acknowledge result replaces
        // it.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), Collections.singletonList(fresh));
        assertEquals("buy 1 " + fresh, next(got));
        // A null list is passed on as null.
        listener.onPurchasesUpdated(ok, null);
        assertEquals("buy 0 null", next(got));
        // With auto-acknowledge off, the same fresh purchase keeps OK; the finally block turns the
        // flag back on even when the assertion fails.
        activity.isAcknowledgeOnPurchase(false);
        try {
            listener.onPurchasesUpdated(ok, Collections.singletonList(fresh));
            assertEquals("buy 0 " + fresh, next(got));
        } finally {
            activity.isAcknowledgeOnPurchase(true);
        }
    }

    @Test
    public void disconnectReconnectsOnlyWhileTheFlagIsOn() throws Exception {
        initialize();
        BillingClientStateListener state = handed(BillingClientStateListener.class);
        // A disconnect starts a new connection, which reports init false again.
        state.onBillingServiceDisconnected();
        assertEquals("init false", next(got));
        activity.isRestartConnectionOnDisconnected(false);
        try {
            // The listener is looked up again after the flag change; with the flag off, nothing
            // arrives within the 5 s wait.
            handed(BillingClientStateListener.class).onBillingServiceDisconnected();
            assertEquals("nothing", next(got));
        } finally {
            activity.isRestartConnectionOnDisconnected(true);
        }
    }

    @Test
    public void findSkuAndFindProductMatchPurchasedOnesBySubstring() throws Exception {
        // The client is built directly; findSku and findProduct read only the purchase.
        KonamiIabClient client = new KonamiIabClient(activity, "test");
        Purchase bought = purchase("");
        Purchase pending = purchase(",\"purchaseState\":4");
        // "gem" matches the product id "gem_100" as a substring, while "gem_1000" does not occur
        // in it.
        assertTrue(client.findSku(bought, "gem") && client.findProduct(bought, "gem_100"));
        assertFalse(client.findSku(bought, "coin") || client.findProduct(bought, "gem_1000"));
        // A purchase with purchaseState 4 matches nothing.
        assertFalse(client.findSku(pending, "gem") || client.findProduct(pending, "gem"));
    }

    @Test
    public void getReceiptPricesCachedDetails() throws Exception {
        // The one-time entry is renamed gem_100 to match purchase(""); in the later purchases, the
        // productIds array selects vip, duo or pass instead.
        cache(details(INAPP.replace("\"gem\"", "\"gem_100\"")), subs("vip", 1), subs("duo", 2),
                details(INAPP.replace("\"gem\"", "\"pass\"").replace("\"inapp\"", "\"play_pass_subs\"")));
        JSONObject inapp = new JSONObject(game.getReceipt(purchase("")));
        // Micros are divided by one million: 1990000 gives 1.99.
        assertEquals(1.99, inapp.getDouble("price"), 1e-9);
        assertEquals("JPY", inapp.getString("currency"));
        JSONObject sub = new JSONObject(game.getReceipt(purchase(",\"productIds\":[\"vip\"]")));
        assertEquals(0.5, sub.getDouble("price"), 1e-9);
        assertEquals("USD", sub.getString("currency"));
        JSONObject two = new JSONObject(game.getReceipt(purchase(",\"productIds\":[\"duo\"]")));
        // Two offers give an error under the key "error: " instead of a price.
        assertEquals("Multiple data or none at all.", two.getString("error: "));
        assertFalse(two.has("price"));
        JSONObject other = new JSONObject(game.getReceipt(purchase(",\"productIds\":[\"pass\"]")));
        // A play_pass_subs product type is not priced.
        assertEquals("Unexpected ProductType", other.getString("error: "));
    }

    @Test
    public void buyItemChecksOfferIndexAndProductType() throws Exception {
        initialize();
        game.initializeIAB(null);
        cache(subs("vip", 2), details(INAPP), details(INAPP.replace("\"gem\"", "\"pass\"").replace("\"inapp\"", "\"play_pass_subs\"")));
        // Offer index 2 is past the last of two offers (0 and 1), and a play_pass_subs product is
        // refused as well; both return 5 without any native call.
        assertEquals(5, game.buyItem("vip", 2, "user", "profile"));
        assertEquals(5, game.buyItem("pass", 0, "user", "profile"));
        assertTrue(game.natives.isEmpty());
        // Valid requests return -1, the disconnected answer; for the one-time product, offer index
        // 7 is not checked.
        assertEquals(-1, game.buyItem("vip", 1, "user", "profile"));
        assertEquals(-1, game.buyItem("gem", 7, "user", "profile"));
    }
}
