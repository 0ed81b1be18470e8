package jp.valdelix.sdk.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * ログ出力用ユーティリティークラス.
 *
 */
public class LogUtils {
    /**
     * ログの階層.<br>
     *
     */
    protected enum LogLevel {
        /**
         * v（冗長）.<br>
         *
         */
        v,

        /**
         * d（デバッグ）.<br>
         *
         */
        d,

        /**
         * i（情報）.<br>
         *
         */
        i,

        /**
         * w（警告）.<br>
         *
         */
        w,

        /**
         * e（エラー）.<br>
         *
         */
        e,
    }

    /**
     * ログ出力ラベルの取得.<br>
     * ログ出力ラベルを返す。<br>
     *
     * @return ログ出力ラベル
     * @see jp.valdelix.sdk.common.util.LogUtils#debug(String)
     */
    public static String logLabel() {
        // Index 5 skips the runtime's own stack-trace frames plus logLabel(int), logLabel() and
        // debug(). When reached through debug(), the label therefore names the method that called
        // debug().
        return logLabel(5);
    }

    /**
     * ログ出力ラベルの取得.<br>
     * ログ出力ラベルを返す。<br>
     * 指定されたインデックスのスタックフレーム情報を元にラベルを作成する。<br>
     *
     * @param index スタックのインデックス
     * @return ログ出力ラベル
     * @see jp.valdelix.sdk.common.util.LogUtils#debug(String)
     */
    public static String logLabel(int index) {
        // Outside debug environments the stack is not walked and the label is empty.
        if (!isDebugEnvironment()) {
            return "";
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement elem;
        if (stack.length == 0) {
            elem = null;
        } else if (stack.length <= index) {
            elem = stack[stack.length - 1];
        } else {
            elem = stack[index];
        }
        if (elem == null) {
            return "";
        } else {
            // Only the simple class name is kept. "jp.valdelix.sdk.Foo" with method "bar" gives
            // "Foo.bar", and a nested class keeps its "$" part, as in "Foo$1.run". With no dot,
            // lastIndexOf gives -1 and the whole name is kept.
            return elem.getClassName().substring(elem.getClassName().lastIndexOf(".") + 1) + "." + elem.getMethodName();
        }
    }

    /**
     * ログ出力.<br>
     * ログ出力時に現在の日時を付与します。<br>
     * また、デバッグログ出力の際に用いられます。<br>
     *
     * @param msg print message
     */
    public static void debug(String msg) {
        String log = "[" + Utils.getTimeString() + "] " + msg;
        d(logLabel(), log);
    }

    /**
    * 環境状態の取得.<br>
    * 現環境がログ出力を行う環境なのかを返す。<br>
    * 開発環境、サンドボックス環境、またはリリース以外の環境でデバッグフラグが設定されていた場合にのみ<br>ログ出力の実行をする。<br>
    *
    * @return ログ出力を行う環境の場合に true を返す。
    */
    protected static boolean isDebugEnvironment() {
        // リリース環境なら無条件でfalse
        if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE) {
            // RELEASE is tested first, so the debug flag cannot turn logging on in a release
            // environment.
            return false;
        }

        // 開発環境、サンドボックス環境なら無条件でtrue
        if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP) {
            return true;
        }

        if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.SANDBOX) {
            return true;
        }

        // それ以外で、デバッグ固定の設定になっていた場合もtrue
        if (ValdelixSettings.isDebug()) {
            // Any other environment logs only when the debug flag is set.
            return true;
        }

        return false;
    }

    /**
    * 冗長ログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @return int
    */
    public static int v(String tag, String msg) {
        return log(LogLevel.v, tag, msg, null);
    }

    /**
    * 冗長ログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @param tr Throwable
    * @return int
    */
    public static int v(String tag, String msg, Throwable tr) {
        return log(LogLevel.v, tag, msg, tr);
    }

    /**
    * デバッグログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @return int
    */
    public static int d(String tag, String msg) {
        return log(LogLevel.d, tag, msg, null);
    }

    /**
    * デバッグログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @param tr Throwable
    * @return int
    */
    public static int d(String tag, String msg, Throwable tr) {
        return log(LogLevel.d, tag, msg, tr);
    }

    /**
    * 情報ログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @return int
    */
    public static int i(String tag, String msg) {
        return log(LogLevel.i, tag, msg, null);
    }

    /**
    * 情報ログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @param tr Throwable
    * @return int
    */
    public static int i(String tag, String msg, Throwable tr) {
        return log(LogLevel.i, tag, msg, tr);
    }

    /**
    * 警告ログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @return int
    */
    public static int w(String tag, String msg) {
        return log(LogLevel.w, tag, msg, null);
    }

    /**
    * 警告ログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @param tr Throwable
    * @return int
    */
    public static int w(String tag, String msg, Throwable tr) {
        return log(LogLevel.w, tag, msg, tr);
    }

    /**
    * エラーログの出力.<br>
    * 端末のログ出力で設定された内容で出力を行う。<br>
    *
    * @param tag tag
    * @param msg message
    * @return int
    */
    public static int e(String tag, String msg) {
        return log(LogLevel.e, tag, msg, null);
    }

    /**
     * エラーログの出力.<br>
     * 端末のログ出力で設定された内容で出力を行う。<br>
     *
     * @param tag tag
     * @param msg message
     * @param tr Throwable
     * @return int
     */
    public static int e(String tag, String msg, Throwable tr) {
        return log(LogLevel.e, tag, msg, tr);
    }

    /**
     * 各種ログ出力関数の相違を包括する処理.<br>
     * Log.xxx() を呼び出して実際のログ出力を行う。<br>
     *
     * @param level ログレベル
     * @param tag tag
     * @param msg message
     * @param tr Throwable
     * @return int
     */
    protected static int log(LogLevel level, String tag, String msg, Throwable tr) {
        if (!isDebugEnvironment()) {
            return 0;
        }
        int ret = 0;
        switch (level) {
        // The v and d levels write nothing and return 0. debug() and ps() go through d(), so they
        // produce no Log output.
        case v:
            break;
        case d:
            break;
        case i:
            // Info output is dropped only in SANDBOX without the debug flag. DEVELOP, and other
            // environments with the debug flag, print it.
            if (ValdelixSettings.isDebug() || ValdelixSettings.getEnvironment() != ValdelixConsts.Environment.SANDBOX) {
                if (tr == null) {
                    ret = Log.i(tag, msg);
                } else {
                    ret = Log.i(tag, msg, tr);
                }
            }
            break;
        case w:
            if (tr == null) {
                ret = Log.w(tag, msg);
            } else {
                ret = Log.w(tag, msg, tr);
            }
            break;
        case e:
            if (tr == null) {
                ret = Log.e(tag, msg);
            } else {
                ret = Log.e(tag, msg, tr);
            }
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * スタックトレースの出力.<br>
     * デバッグログ出力の際に用いられます。<br>
     *
     * @param tr Throwable
     */
    public static void printStackTrace(Throwable tr) {
        // The one-argument form goes through ps(), which splits the trace into debug() lines, not
        // through Throwable.printStackTrace().
        ps(tr);
    }

    /**
     * スタックトレースの出力.<br>
     * デバッグログ出力の際に用いられます。<br>
     *
     * @param tr Throwable
     * @param ps PrintStream
     */
    public static void printStackTrace(Throwable tr, PrintStream ps) {
        printStackTrace(tr, ps, null);
    }

    /**
     * スタックトレースの出力.<br>
     * デバッグログ出力の際に用いられます。<br>
     *
     * @param tr Throwable
     * @param pw PrintWriter
     */
    public static void printStackTrace(Throwable tr, PrintWriter pw) {
        printStackTrace(tr, null, pw);
    }

    /**
    * スタックトレース出力.<br>
    * スタックトレースを1行ずつデバッグログとして出力する。<br>
    *
    * @param tr Throwable
    */
    protected static void ps(Throwable tr) {
        if (!isDebugEnvironment()) {
            return;
        }
        StackTraceElement[] ste = tr.getStackTrace();
        // getMessage() may be null, in which case it is printed as "null".
        LogUtils.debug(tr.getClass().getName() + ": " + tr.getMessage());
        for (StackTraceElement e : ste) {
            String clazz = e.getClassName();
            String method = e.getMethodName();
            String file = e.getFileName();
            int line = e.getLineNumber();
            StringBuilder log = new StringBuilder();
            log.append("   at ")
               .append(clazz);
            if (!TextUtils.isEmpty(method)) {
                log.append(".")
                   .append(method);
            }
            log.append("(");
            // Frames without a file name show "unknown source" and no line number.
            if (!TextUtils.isEmpty(file)) {
                log.append(file)
                   .append(":")
                   .append(line);
            } else {
                log.append("unknown source");
            }
            log.append(")");
            LogUtils.debug(log.toString());
        }
    }

    /**
    * スタックトレース出力.<br>
    * 各種出力タイプでの相違を包括する処理.<br>
    *
    * @param tr Throwable
    * @param ps PrintStream
    * @param pw PrintWriter
    */
    protected static void printStackTrace(Throwable tr, PrintStream ps, PrintWriter pw) {
        if (!isDebugEnvironment()) {
            return;
        }
        // ps takes precedence over pw when both are given. With both null, the trace goes to the
        // Throwable's default output.
        if (ps != null) {
            tr.printStackTrace(ps);
        } else if (pw != null) {
            tr.printStackTrace(pw);
        } else {
            tr.printStackTrace();
        }
    }
}
