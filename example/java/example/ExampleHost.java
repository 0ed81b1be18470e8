/*
 * Runs the Unity side of the library under Robolectric: run starts the launcher activity, reads
 * the call file and hands each line to perform. perform either handles a broadcast, alarm or wait
 * line itself or passes the line to call, which covers reflective calls and page-script calls.
 * call parses the line, finds its target and uses construct or invoke; both try each constructor
 * or method against convert until one accepts the arguments. After every line, playDevice runs
 * started services, drains the main looper and prints new activities, notifications, dialogs and
 * web-view loads. Named results stay in objects for later lines, and seen and loaded stop reports
 * from repeating.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: it does Unity's part under Robolectric. It starts the launcher activity, then makes the calls
 * listed in the file named by -Dcalls, one a line, by name through reflection as Unity's C# side does, plays the
 * device's part after each line, and prints what each call made the library do. It asserts nothing.
 *
 * Lines (blank lines and lines starting with # are skipped):
 *   [name =] a.b.Class.method(args)    a static method            [name =] new a.b.Class(args)    an object
 *   [name =] activity.method(args)     the current activity       [name =] name.method(args)      a named object
 *   js Name.method(args)               a page script's call to the object a web view added as Name
 *   broadcast ACTION [key=value ...]   a broadcast to this app with string extras (a push arriving)
 *   alarms                             fire the alarms that are scheduled
 *   wait MILLISECONDS                  let background work go on
 * Arguments: "text" (or a bare word), numbers, true/false, null, [a, b] for String[], activity for the current
 * activity, a name made by an earlier line (always that object: quote the name to pass it as text); a listener
 * parameter gets a proxy that prints each call it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Results of lines written as name = ...; later lines call on them or pass them by name, and a
     * void call stores NO_VALUE under its name.
     */
    private final Map<String, Object> objects = new HashMap<>();
    /**
     * Objects already printed, compared by identity rather than equals, so each notification,
     * dialog and load data is reported once across all lines.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Last URL printed for each web view; a load is printed only when put returns a different
     * previous URL.
     */
    private final Map<WebView, String> loaded = new IdentityHashMap<>();
    private Application application;
    private Activity activity;

    @Test
    public void run() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume before any line runs, so it
        // is the current activity the word activity refers to.
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        String calls = System.getProperty("calls", "example/unity-calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // An InvocationTargetException means the library's own code threw, so its cause is
                // shown; any other exception means the host could not parse, resolve or convert
                // the line.
                perform(line);
            } catch (InvocationTargetException e) {
                System.out.println("  threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            // The device's turn runs even after a failed line, so work the call started before
            // failing still gets reported.
            playDevice();
        }
    }

    private void perform(String line) throws Exception {
        // Only the first word is split off: js Name.m(a, b) gives js and Name.m(a, b), while a
        // plain call line is passed to call whole.
        String[] words = line.split("\\s+", 2);
        switch (words[0]) {
            case "broadcast":
                broadcast(words.length > 1 ? words[1] : "");
                return;
            case "alarms":
                ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
                // A copy is walked because the scheduled list can change while alarms fire.
                for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                    System.out.println("  alarm fired: " + shadowOf(alarm.operation).getSavedIntent());
                    alarms.fireAlarm(alarm);
                }
                return;
            case "wait":
                // A wait line with no number has no words[1]; the exception is printed as an error
                // by run.
                Thread.sleep(Long.parseLong(words[1].trim()));
                return;
            case "js":
                // fromPage makes call look the target up among objects the web views added, not
                // among classes or names.
                call(words[1], true);
                return;
            default:
                call(line, false);
        }
    }

    private void call(String text, boolean fromPage) throws Exception {
        String name = null;
        int equals = text.indexOf('=');
        int open = text.indexOf('(');
        // The argument text is everything between the first ( and the last character, so the line
        // must end with the closing bracket.
        if (open < 0 || !text.endsWith(")")) throw new IllegalArgumentException("not a call: " + text);
        // A name is taken only when = comes before the first (: in p = new a.B("x=y") it sits at
        // index 2, while in a.B.m("x=y") it lies inside the arguments and is ignored.
        if (equals > 0 && equals < open) {
            name = text.substring(0, equals).trim();
            text = text.substring(equals + 1).trim();
            // open is found again because the text has just been shortened.
            open = text.indexOf('(');
        }
        String head = text.substring(0, open).trim();
        // m() yields an empty list from split, so it matches only methods with no parameters.
        List<String> args = split(text.substring(open + 1, text.length() - 1), ',');
        Object result;
        if (head.startsWith("new ")) {
            result = construct(Class.forName(head.substring(4).trim()), args);
        } else {
            // The last dot separates target and method: a.b.Class.method gives target a.b.Class,
            // activity.finish gives target activity.
            int dot = head.lastIndexOf('.');
            if (dot < 0) throw new IllegalArgumentException("no target: " + head);
            String target = head.substring(0, dot);
            String method = head.substring(dot + 1);
            if (fromPage) {
                Object bridge = pageObject(target);
                result = invoke(bridge.getClass(), bridge, method, args);
            } else if (target.equals("activity")) {
                result = invoke(activity.getClass(), activity, method, args);
            } else if (objects.containsKey(target)) {
                Object object = objects.get(target);
                result = invoke(object.getClass(), object, method, args);
            } else {
                result = invoke(Class.forName(target), null, method, args);
            }
        }
        if (name != null) objects.put(name, result);
        if (result != NO_VALUE) System.out.println("  = " + show(result));
    }

    /**
     * Marker invoke returns for a void method, so call prints nothing for it, yet still prints =
     * null when a method really returned null.
     */
    private static final Object NO_VALUE = new Object();

    private Object construct(Class<?> type, List<String> args) throws Exception {
        // Constructors are tried in the order reflection gives, which Java doesn't fix; the first
        // whose parameters all convert is used, so when two overloads both fit either may be
        // picked.
        for (java.lang.reflect.Constructor<?> constructor : type.getDeclaredConstructors()) {
            Object[] values = convert(constructor.getParameterTypes(), args);
            if (values == null) continue;
            constructor.setAccessible(true);
            return constructor.newInstance(values);
        }
        throw new IllegalArgumentException("no constructor of " + type.getName() + " takes " + args);
    }

    private Object invoke(Class<?> type, Object target, String name, List<String> args) throws Exception {
        boolean named = false;
        // Walks from the runtime class up through its superclasses so inherited and private
        // methods are found; interface default methods are not reached this way.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // A null target matches only static methods and an object only instance methods.
                if (!method.getName().equals(name) || (target == null) != Modifier.isStatic(method.getModifiers())) continue;
                // named records that some method had the name, which chooses between the two error
                // messages below.
                named = true;
                Object[] values = convert(method.getParameterTypes(), args);
                if (values == null) continue;
                method.setAccessible(true);
                Object result = method.invoke(target, values);
                return method.getReturnType() == void.class ? NO_VALUE : result;
            }
        }
        throw new IllegalArgumentException(named ? "bad arguments " + args + " for " + type.getName() + "." + name
                : "unknown method " + type.getName() + "." + name);
    }

    /** Converts the arguments to the parameter types, or gives null when they don't fit. */
    private Object[] convert(Class<?>[] types, List<String> args) {
        // Arity is checked first; any RuntimeException from one conversion, such as a
        // NumberFormatException, means this overload doesn't fit, and the caller moves on to the
        // next.
        if (types.length != args.size()) return null;
        Object[] values = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(types[i], args.get(i));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return values;
    }

    private Object convert(Class<?> type, String arg) {
        // A named object comes before any literal meaning: with p defined, the argument p is that
        // object and fails if the type can't take it; quoting it as "p" misses the map and passes
        // text.
        if (objects.containsKey(arg)) {
            Object object = objects.get(arg);
            if (object == null ? type.isPrimitive() : !type.isInstance(object)) throw new IllegalArgumentException(arg);
            return object;
        }
        // activity becomes the current activity only when the parameter accepts it; otherwise it
        // falls through and becomes the text activity for a String parameter.
        if (arg.equals("activity") && type.isInstance(activity)) return activity;
        // null is checked before the interface rule so a listener parameter can be given null.
        if (arg.equals("null") && !type.isPrimitive()) return null;
        // Any other argument to an interface parameter becomes a printing proxy labelled with the
        // argument as written; CharSequence is left out because it takes text.
        if (type.isInterface() && type != CharSequence.class) return listener(type, arg);
        String text = unquote(arg);
        if (type == String.class || type == CharSequence.class || type == Object.class) return text;
        // Numbers parse the unquoted text, so "12" and 12 both fit int; text that isn't a number
        // throws and rules this overload out.
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.parseBoolean reads any other word as false, so the word is checked here;
            // otherwise 1 or yes would quietly fit a boolean overload.
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException(text);
            return Boolean.parseBoolean(text);
        }
        if (type == Uri.class) return Uri.parse(text);
        if (type == String[].class) {
            // The raw argument must be bracketed; [a, "b,c"] gives a and b,c, because commas
            // inside quotes don't split.
            if (!arg.startsWith("[") || !arg.endsWith("]")) throw new IllegalArgumentException(arg);
            List<String> items = split(arg.substring(1, arg.length() - 1), ',');
            String[] array = new String[items.size()];
            for (int i = 0; i < array.length; i++) array[i] = unquote(items.get(i));
            return array;
        }
        throw new IllegalArgumentException("can't make a " + type.getName());
    }

    /** Stands for Unity's AndroidJavaProxy: prints each call the library makes on the listener. */
    private Object listener(Class<?> type, String label) {
        // Object methods are answered inside the handler so the proxy can live in sets and maps;
        // calls to interface methods are printed with their arguments.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, values) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    // Equality and hash are by identity, and toString gives the type's simple name
                    // and the label, for example OnBuyFinishedListener cb.
                    case "equals": return proxy == values[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName() + " " + label;
                }
            }
            List<String> shown = new ArrayList<>();
            if (values != null) for (Object value : values) shown.add(show(value));
            System.out.println("  " + label + ": " + type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
            Class<?> returns = method.getReturnType();
            // Methods that return a value get a neutral answer: false for boolean, zero for other
            // primitives (the element of a fresh one-element array starts at zero), and null for
            // objects, which also serves void.
            if (returns == boolean.class) return false;
            if (returns.isPrimitive() && returns != void.class) return Array.get(Array.newInstance(returns, 1), 0);
            return null;
        });
    }

    private void broadcast(String text) {
        // The first word is the action; the rest are key=value extras split on spaces outside
        // quotes, so key="a b" stays one extra and is unquoted.
        List<String> words = split(text, ' ');
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(words.get(0)).setPackage(application.getPackageName());
        for (String extra : words.subList(1, words.size())) {
            int equals = extra.indexOf('=');
            // An extra without = makes substring(0, -1) throw, and an empty broadcast line fails
            // at words.get(0); run prints both as errors.
            intent.putExtra(extra.substring(0, equals), unquote(extra.substring(equals + 1)));
        }
        application.sendBroadcast(intent);
    }

    /** The object a web view added to its page under the given name, newest view first. */
    private Object pageObject(String name) {
        List<WebView> webViews = webViews();
        // Reversed so that when two views add the same name, the last one found, on the newest
        // dialog, answers.
        Collections.reverse(webViews);
        for (WebView webView : webViews) {
            Object found = shadowOf(webView).getJavascriptInterface(name);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no web view shows an object named " + name);
    }

    /** The web views on the activity and on the dialogs shown, oldest first. */
    private List<WebView> webViews() {
        List<WebView> found = new ArrayList<>();
        // The activity's decor view comes first, then each shown dialog's in the order
        // ShadowDialog keeps; a dialog without a window is skipped.
        collectWebViews(activity.getWindow().getDecorView(), found);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow() != null) collectWebViews(dialog.getWindow().getDecorView(), found);
        }
        return found;
    }

    private static void collectWebViews(View view, List<WebView> found) {
        // Depth-first, parent before children; a WebView that is also a ViewGroup is still
        // searched for nested ones.
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectWebViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * The device's part: runs the services that were started, lets the main looper run (a little while, so that
     * answers from background threads arrive), and reports.
     */
    private void playDevice() throws Exception {
        // Up to 10 rounds of idling the main looper and running the next started service; the cap
        // stops services that keep starting more, and any left wait for the next line.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(application).getNextStartedService();
            if (started == null) break;
            runService(started);
        }
        // Five rounds of a 40 ms sleep and an idle give background threads about 200 ms to post
        // answers to the main looper before the reports.
        for (int round = 0; round < 5; round++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed once.
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("  activity started: action=" + intent.getAction() + " data=" + intent.getData()
                    + (intent.getComponent() != null ? " component=" + intent.getComponent().getClassName() : ""));
        }
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // getAllNotifications lists every posted notification each time; seen.add is false for
            // ones already printed, so only new ones appear.
            if (seen.add(notification)) {
                System.out.println("  notification posted: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " ticker=" + notification.tickerText);
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (seen.add(dialog)) System.out.println("  dialog shown: " + dialog.getClass().getName());
        }
        for (WebView webView : webViews()) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // loaded.put returns the previous URL, so loading the same URL again prints nothing.
            if (url != null && !url.equals(loaded.put(webView, url))) System.out.println("  web view loads: " + url);
            ShadowWebView.LoadData data = shadowOf(webView).getLastLoadData();
            if (data != null && seen.add(data)) {
                // Base64 data is decoded as UTF-8 before the title is searched; other encodings
                // are read as they are.
                String page = "base64".equals(data.encoding) ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8) : data.data;
                int title = page.indexOf("<title>");
                System.out.println("  web view loads data: " + data.mimeType + " titled "
                        + (title < 0 ? "(none)" : page.substring(title + 7, page.indexOf("</title>", title))));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // Only a start with a component can be run, since its class name picks the service class.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        System.out.println("  service started: " + type.getName());
        // create() runs onCreate with the intent attached before any work starts.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        if (controller.get() instanceof IntentService) {
            // An IntentService does its work on a thread of its own; the host runs it here, in order.
            Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            // onHandleIntent is looked up on IntentService, where it is declared, and invoke
            // dispatches to the subclass override.
            work.invoke(controller.get(), intent);
        } else {
            // Other services get one start with flags 0 and start id 1.
            controller.startCommand(0, 1);
        }
        // destroy runs onDestroy; the next intent gets a new instance from buildService.
        controller.destroy();
    }

    /** Splits on the separator where it stands outside quotes and brackets. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside quotes a backslash and the next character are copied together, so \" doesn't
            // end the quote; unquote removes the escape later.
            if (c == '\\' && quoted && i + 1 < text.length()) {
                part.append(c).append(text.charAt(++i));
                continue;
            }
            if (c == '"') quoted = !quoted;
            // Brackets count only outside quotes, so a comma inside [a, b] stays in its part.
            if (!quoted && c == '[') depth++;
            if (!quoted && c == ']') depth--;
            if (c == separator && !quoted && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is added unless the text was empty; removeIf then drops empty parts, so
        // m(a,,b) has two arguments and m() has none.
        if (part.length() > 0 || !parts.isEmpty()) parts.add(part.toString().trim());
        parts.removeIf(String::isEmpty);
        return parts;
    }

    private static String unquote(String arg) {
        if (arg.length() >= 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
            // Only an argument quoted at both ends changes: "say \"hi\"" gives say "hi", and \\
            // becomes one backslash.
            return arg.substring(1, arg.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return arg;
    }

    private static String show(Object value) {
        if (value == null) return "null";
        // Arrays print their elements as a list, so a String[] shows as [a, b] rather than an
        // identity string.
        if (value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) items.add(Array.get(value, i));
            return items.toString();
        }
        // Newlines become spaces so each report stays on one output line.
        return value.toString().replace("\n", " ");
    }
}
