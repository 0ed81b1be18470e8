/*
 * Builds the HTML pages of a consent dialog from a JSON resource and keeps the user's answers in
 * encrypted shared preferences. A caller sets a resource, or a bundled sample, and then calls
 * start. start reads the resource's "type" and passes it to ValdelixAgreementDialogFragment.
 * getHtml, getHtml2 and getHtml3 each fill one of three templates by plain placeholder
 * replacement, and each seeds the page script with the answers already stored. Answers come back
 * through the put methods, which merge them into the stored map and wrap plain values with a
 * timestamp. The resource, a status code and one listener live in static fields shared by every
 * caller.
 */
package jp.valdelix.sdk.agreementdialog;

import android.app.Activity;

import java.util.Iterator;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one resource, one status and one listener are shared by all callers
 * in the process.
 */
public class ValdelixAgreementDialog {
    /**
     * An entry whose "type" equals this value has its inputs rendered with the disabled attribute.
     * Any other type, including "editable", leaves them enabled.
     */
    private static final String _typeConstant = "constant";
    private static final String _typeEditable = "editable";
    /**
     * Values of the "buttonlayout" key. Only "reverse" changes the output; "normal" and any other
     * value keep agree before cancel.
     */
    private static final String _typeNormal = "normal";
    private static final String _typeReverse = "reverse";
    private static final String _keyType = "type";
    private static final String _keyTitle = "title";
    private static final String _keyMsg = "message";
    private static final String _keyVals = "values";
    private static final String _keyDefaultVal = "defaultvalue";
    private static final String _keyFooter = "footer";
    /**
     * Key of the timestamp, in seconds, that putBase stores beside each plain value.
     */
    private static final String _keyTime = "time";
    //type:3
    private static final String _keyForeword = "foreword";
    private static final String _keyAfterword = "afterword";
    //button
    private static final String _keyAgree = "agree";
    private static final String _keyCancel = "cancel";
    private static final String _keyButtonLayout = "buttonlayout";
    private static final String _valueTrue = "true";
    private static final String _valueFalse = "false";
    /**
     * This keyword is used twice: it is hashed to form the preference key, and it is the key
     * argument for the AES encryption and decryption of the stored answers.
     */
    private static final String _AgreementDataKeyword = "ValdelixCommonAgreementData";
    /**
     * Page for type 3. On load, setupFunc seeds every input from initvalues and snapshots the
     * inputs into currentvalues, then keeps that snapshot current on each change. An unchecked
     * checkbox is recorded as the inverse of its value, for example value "true" is stored as
     * "false", while unchecked radios are skipped. Checkbox c1 enables "yes" and disables "no"
     * while it is checked. Either button passes the snapshot to ValdelixJSObject.dialogForceEnd.
     */
    private static final String _htmlTemplate3 = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta http-equiv=\"content-type\" content=\"text/html\"><meta http-equiv=\"content-script-type\" content=\"text/javascript\"><meta http-equiv=\"content-style-type\" content=\"text/css\"><meta name=\"viewport\" content=\"initial-scale=1.0,minimum-scale=1.0\"><title>Sample CMP</title><style type=\"text/css\">body {font-size: medium;line-height: 170%;font-family: \"Hiragino Kaku Gothic Pro\", Helvetica;text-size-adjust: 100%;-webkit-text-size-adjust: 100%;}.outframe {margin: 1em 12% 1em 12%;}.titlepart {font-weight: bold;margin-bottom: 1rem;text-align: center;}.descpart {margin-bottom: 1rem;}.selectionpart {margin-top: 1rem;margin-bottom: 1rem;margin-left: 0.7rem;}.selectionpart .chkbtn {vertical-align: text-top;padding-left: 1rem;}.selectionpart .v-separator {font-size: small;line-height: 100%;}input[type=\"radio\"], input[type=\"checkbox\"] {width: 20px;height: 20px;margin: 4px;}.buttonpart {display: flex;justify-content: center;}.buttonpart .item {flex: 0 1 auto;margin-right: 0.5em;margin-left: 0.5em;}.buttonpart .item button {font-size: medium;padding:0.3em;min-width: 5em;background-color: white;border-width: 1px;border-style: solid;border-color: black;border-radius: 5px;}.buttonpart .item button:disabled {background-color: silver;border-color: gray;}</style><script type=\"text/javascript\">var initvalues = {INITVALUES};var initFlag = true;var currentvalues;function changeButtonAttribute () {var elm, elmy, elmn;elm = document.getElementById('c1');elmy = document.getElementById('yes');elmn = document.getElementById('no');if (elm.checked) {elmy.disabled = false;elmn.disabled = true;} else {elmy.disabled = true;elmn.disabled = false;}}function collectInputs () {console.log('exec collectInputs');var elm, elms;var jsonobj = {};var jsonstr;var i;elms = document.getElementsByTagName('input');for (i=0;i<elms.length;i++) {elm = elms.item(i);if (elm.type == 'checkbox' || elm.type == 'radio') {if (!elm.checked) {if (elm.type == 'checkbox') {switch (elm.value) {case 'true':jsonobj[elm.name] = 'false';break;case 1:jsonobj[elm.name] = 0;break;case true:jsonobj[elm.name] = false;break;case 'false':jsonobj[elm.name] = 'true';break;case 0:jsonobj[elm.name] = 1;break;case false:jsonobj[elm.name] = true;break;}}continue;}jsonobj[elm.name] = elm.value;}}currentvalues = jsonobj;}function forceEnd () {console.log('exec forceEnd');var jsonstr;jsonstr = JSON.stringify(currentvalues);ValdelixJSObject.dialogForceEnd(jsonstr);}function setupFunc () {console.log('exec setupFunc');var elm, elms;var i;elms = document.getElementsByTagName('input');for (i=0;i<elms.length;i++) {elm = elms.item(i);console.log('elm name : ' + elm.name + ' / elm type : ' + elm.type);if (elm.type == 'checkbox' || elm.type == 'radio') {elm.addEventListener('change', collectInputs);}if (initvalues.hasOwnProperty(elm.name)) {if (elm.type == 'checkbox') {if ((initvalues[elm.name] === 'true' || initvalues[elm.name] == 1 || initvalues[elm.name] === true) && (elm.value === 'true' || elm.value == 1 || elm.value === true)) {elm.checked = true;} else if ((initvalues[elm.name] === 'false' || initvalues[elm.name] == 0 || initvalues[elm.name] === false) && (elm.value === 'false' || elm.value == 0 || elm.value === false)) {elm.checked = true;} else {elm.checked = false;}} else if (elm.type == 'radio') {if (elm.value == initvalues[elm.name]) {elm.checked = true;} else {elm.checked = false;}} else {elm.value = initvalues[elm.name];}}}collectInputs();changeButtonAttribute();elm = document.getElementById('c1');elm.addEventListener('change', changeButtonAttribute);elm = document.getElementById('yes');elm.addEventListener('click', forceEnd);elm = document.getElementById('no');elm.addEventListener('click', forceEnd);initFlag = false;}window.addEventListener('load', setupFunc);</script></head><body><div class=\"outframe\"><div class=\"titlepart\">{TITLE}</div><div class=\"descpart\">{MESSAGE}<table class=\"selectionpart\">{VALUES}</table>{FOOTER}</div><div class=\"buttonpart\">{BUTTONLAYOUT}</div></div></body></html>";
    /**
     * Page for type 2, with a single checkbox c1 whose name, text and checked state come from
     * replaceCheckboxValue. Either button sends {label: "true"} or {label: "false"}, according to
     * c1, to ValdelixJSObject.dialogForceEnd. The same c1 rule as in the type 3 page gates the
     * buttons.
     */
    private static final String _htmlTemplate2 = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta http-equiv=\"content-type\" content=\"text/html\"><meta http-equiv=\"content-script-type\" content=\"text/javascript\"><meta http-equiv=\"content-style-type\" content=\"text/css\"><meta name=\"viewport\" content=\"initial-scale=1.0,minimum-scale=1.0\"><title>Sample CMP</title><style type=\"text/css\">body {font-size: medium;line-height: 170%;font-family: \"Hiragino Kaku Gothic Pro\", Helvetica;text-size-adjust: 100%;-webkit-text-size-adjust: 100%;}.outframe {margin: 1em 12% 1em 12%;}.titlepart {font-weight: bold;margin-bottom: 1rem;text-align: center;}.descpart {margin-bottom: 1rem;}.selectionpart {margin-top: 1rem;margin-bottom: 1rem;margin-left: 0.7rem;}.selectionpart .chkbtn {vertical-align: text-top;}.selectionpart .v-separator {font-size: small;line-height: 100%;}input[type=\"radio\"], input[type=\"checkbox\"] {width: 20px;height: 20px;margin: 4px;}.buttonpart {display: flex;justify-content: center;}.buttonpart .item {flex: 0 1 auto;margin-right: 0.5em;margin-left: 0.5em;}.buttonpart .item button {font-size: medium;padding:0.3em;min-width: 5em;background-color: white;border-width: 1px;border-style: solid;border-color: black;border-radius: 5px;}.buttonpart .item button:disabled {background-color: silver;border-color: gray;}</style><script type=\"text/javascript\">var initvalues = {INITVALUES};function changeButtonAttribute () {var elm, elmy, elmn;elm = document.getElementById(\"c1\");elmy = document.getElementById(\"yes\");elmn = document.getElementById(\"no\");if (elm.checked) {elmy.disabled = false;elmn.disabled = true;} else {elmy.disabled = true;elmn.disabled = false;}}function forceEnd () {console.log(\"exec forceEnd\");var elm;var jsonobj = {};var jsonstr;elm = document.getElementById(\"c1\");if (elm.checked) {jsonobj[elm.name] = \"true\";} else {jsonobj[elm.name] = \"false\";}jsonstr = JSON.stringify(jsonobj);ValdelixJSObject.dialogForceEnd(jsonstr);}function setupFunc () {console.log(\"exec setupFunc\");var elm;elm = document.getElementById(\"c1\");console.log(\"elm name : \" + elm.name + \" / elm type : \" + elm.type);elm.onchange = changeButtonAttribute;if (initvalues.hasOwnProperty(elm.name)) {if (elm.type == 'checkbox') {if ((initvalues[elm.name] === 'true' || initvalues[elm.name] == 1 || initvalues[elm.name] === true) &&(elm.value === 'true' || elm.value == 1 || elm.value === true)) {elm.checked = true;} else if ((initvalues[elm.name] === 'false' || initvalues[elm.name] == 0 || initvalues[elm.name] === false) &&(elm.value === 'false' || elm.value == 0 || elm.value === false)) {elm.checked = true;} else {elm.checked = false;}}}changeButtonAttribute();elm = document.getElementById(\"yes\");elm.onclick = forceEnd;elm = document.getElementById(\"no\");elm.onclick = forceEnd;}window.addEventListener(\"load\", setupFunc);</script></head><body><div class=\"outframe\"><div class=\"titlepart\">{TITLE}</div><div class=\"descpart\">{MESSAGE}<table class=\"selectionpart\"><tr><th class=\"chkbtn\"><input type=\"checkbox\" id=\"c1\" name=\"{BTNLABEL}\" value=\"true\" {BTNCHECKED} /></th><td class=\"item\"><label for=\"c1\">{BTNTEXT}</label></td></tr></table>{FOOTER}</div><div class=\"buttonpart\">{BUTTONLAYOUT}</div></div></body></html>";
    /**
     * Blank spacer row that getValues and getHtml3 put between entries, never before the first
     * one.
     */
    private static final String _separatorTemplate = "<tr><th></th><td class=\"v-separator\">&nbsp;</td></tr>";
    private static final String _keywordInitvalues = "{INITVALUES}";
    /**
     * The two button orders share the ids "yes" and "no", which the page scripts look up. Changing
     * those ids would break the listeners the scripts attach.
     */
    private static final String _buttonLayoutNormalTemplate = "<div class=\"item\"><button id=\"yes\" name=\"yes\">{BTNAGREE}</button></div><div class=\"item\"><button id=\"no\" name=\"no\">{BTNCANCEL}</button></div>";
    private static final String _buttonLayoutReverseTemplate = "<div class=\"item\"><button id=\"no\" name=\"no\">{BTNCANCEL}</button></div><div class=\"item\"><button id=\"yes\" name=\"yes\">{BTNAGREE}</button></div>";
    private static final String _keywordButtonLayout = "{BUTTONLAYOUT}";
    private static final String _keywordBtnagree = "{BTNAGREE}";
    private static final String _keywordBtncancel = "{BTNCANCEL}";
    private static final String _keyValType = "type";
    private static final String _keyValLabel = "label";
    private static final String _keyValExp = "explaination";
    private static final String _keyValue = "value";
    /**
     * One table row holding an input and its label. Every placeholder must be replaced, or the
     * literal braces stay in the markup. The label text is tied to the input through the shared
     * {BTNID}.
     */
    private static final String _buttonTemplate = "<tr><th class=\"chkbtn\"><input type=\"{BTNTYPE}\" id=\"{BTNID}\" name=\"{BTNLABEL}\" value=\"{BTNVALUE}\" {BTNCHECKED} {BTNDISABLE}></th><td class=\"item\"><label for=\"{BTNID}\">{BTNTEXT}</label></td></tr>";
    private static final String _keywordBtntype = "{BTNTYPE}";
    private static final String _keywordBtnid = "{BTNID}";
    private static final String _keywordBtnlabel = "{BTNLABEL}";
    private static final String _keywordBtnvalue = "{BTNVALUE}";
    private static final String _keywordBtnchecked = "{BTNCHECKED}";
    private static final String _keywordBtndisable = "{BTNDISABLE}";
    private static final String _keywordBtntext = "{BTNTEXT}";
    /**
     * Full-width row that carries foreword or afterword text around an entry's inputs.
     */
    private static final String _buttonMessageTemplate = "<tr><td colspan=2>{MESSAGE}</td></tr>";
    /**
     * Default page. collectInputs serialises every input and posts the result to
     * ValdelixJSObject.initAgreement on the first run during load, and to recordAgreement on later
     * changes. initFlag tells the two apart. The Close button sends an empty object to
     * dialogForceEnd.
     */
    private static final String _htmlTemplate = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta http-equiv=\"content-type\" content=\"text/html\"><meta http-equiv=\"content-script-type\" content=\"text/javascript\"><meta http-equiv=\"content-style-type\" content=\"text/css\"><meta name=\"viewport\" content=\"initial-scale=1.0,minimum-scale=1.0\"><title>Agreement Dialog</title><style type=\"text/css\">body {font-size: medium;line-height: 170%;font-family: \"Hiragino Kaku Gothic Pro\", Helvetica;text-size-adjust: 100%;-webkit-text-size-adjust: 100%;}.outframe {margin: 1em 12% 1em 12%;}.titlepart {font-weight: bold;margin-bottom: 1em;text-align: center;}.descpart {margin-bottom: 1em;}.selectionpart {margin-top: 1em;margin-bottom: 1em;margin-left: 0.7em;}.selectionpart .chkbtn {vertical-align: text-top;}.selectionpart .v-separator {font-size: small;line-height: 100%;}input[type=\"radio\"], input[type=\"checkbox\"] {width: 20px;height: 20px;margin: 4px;}.buttonpart {display: flex;justify-content: flex-end;}.buttonpart .item {flex: 0 1 auto;margin: 0;}.buttonpart .item button {font-size: medium;padding:0.3em;min-width: 5em;background-color: white;border-width: 1px;border-style: solid;border-color: black;border-radius: 5px;}</style><script type=\"text/javascript\">var initvalues = {INITVALUES};var initFlag = true;function collectInputs () {console.log(\"exec collectInputs\");var elm, elms;var jsonobj = {};var jsonstr;var i;elms = document.getElementsByTagName(\"input\");for (i=0;i<elms.length;i++) {elm = elms.item(i);if (elm.type == 'checkbox' || elm.type == 'radio') {if (!elm.checked) {if (elm.type == 'checkbox') {switch (elm.value) {case 'true':jsonobj[elm.name] = 'false';break;case 1:jsonobj[elm.name] = 0;break;case true:jsonobj[elm.name] = false;break;case 'false':jsonobj[elm.name] = 'true';break;case 0:jsonobj[elm.name] = 1;break;case false:jsonobj[elm.name] = true;break;}}continue;}}jsonobj[elm.name] = elm.value;}jsonstr = JSON.stringify(jsonobj);if (initFlag) {ValdelixJSObject.initAgreement(jsonstr);} else {ValdelixJSObject.recordAgreement(jsonstr);}}function forceEnd () {console.log(\"exec forceEnd\");var jsonobj = {};var jsonstr;jsonstr = JSON.stringify(jsonobj);ValdelixJSObject.dialogForceEnd(jsonstr);}function setupFunc () {console.log(\"exec setupFunc\");var elm, elms;var i;elms = document.getElementsByTagName(\"input\");for (i=0;i<elms.length;i++) {elm = elms.item(i);console.log(\"elm name : \" + elm.name + \" / elm type : \" + elm.type);elm.onchange = collectInputs;if (initvalues.hasOwnProperty(elm.name)) {if (elm.type == 'checkbox') {if ((initvalues[elm.name] === 'true' || initvalues[elm.name] == 1 || initvalues[elm.name] === true) &&(elm.value === 'true' || elm.value == 1 || elm.value === true)) {elm.checked = true;} else if ((initvalues[elm.name] === 'false' || initvalues[elm.name] == 0 || initvalues[elm.name] === false) &&(elm.value === 'false' || elm.value == 0 || elm.value === false)) {elm.checked = true;} else {elm.checked = false;}} else if (elm.type == 'radio') {if (elm.value == initvalues[elm.name]) {elm.checked = true;} else {elm.checked = false;}} else {elm.value = initvalues[elm.name];}}}collectInputs();elm = document.getElementById(\"close\");elm.onclick = forceEnd;initFlag = false;}window.addEventListener(\"load\", setupFunc);</script></head><body><div class=\"outframe\"><div class=\"titlepart\">{TITLE}</div><div class=\"descpart\">{MESSAGE}<table class=\"selectionpart\">{VALUES}</table>{FOOTER}</div><div class=\"buttonpart\"><div class=\"item\"><button id=\"close\" name=\"close\">Close</button></div></div></div></body></html>";
    private static final String _keywordFooter = "{FOOTER}";
    private static final String _keywordTitle = "{TITLE}";
    private static final String _keywordMessage = "{MESSAGE}";
    private static final String _keywordValues = "{VALUES}";
    /**
     * Status codes that are stored only through setStatus and passed to the listener through
     * executeListener.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_OPENED = 1;
    public static final int STATUS_CLOSED = 2;
    public static final int STATUS_CHANGED = 3;

    /**
     * Null means no resource has been set. start then loads sample 4, and the text getters return
     * "".
     */
    private static JSONObject _resource = null;
    private static int _status = STATUS_NONE;

    static Listener _listenerInstance;

    /**
     * The preference key is the SHA-256 digest of the keyword, so the plain keyword never appears
     * as the key.
     */
    private static String keyname() {
        return EncryptionUtils.sha256(_AgreementDataKeyword);
    }

    /**
     * Only the first context is kept: once ValdelixSettings holds one, later activities are
     * ignored. The application context is stored, not the activity.
     */
    public static void setActivity(Activity activity) {
        if (ValdelixSettings.getContext() != null) {
            return;
        }
        ValdelixSettings.setContext(activity.getApplicationContext());
    }

    /**
     * 2, 3 and 4 pick the matching sample. Any other number, such as 1 or 0, loads the default
     * sample.
     */
    public static void setSample(int num) {
        switch (num) {
            case 4:
                setResourceByJson(_samplejson4);
                break;
            case 3:
                setResourceByJson(_samplejson3);
                break;
            case 2:
                setResourceByJson(_samplejson2);
                break;

            default:
                setResourceByJson(_samplejson);
                break;
        }
    }

    /**
     * The type must be read before the fragment starts, because it is passed in. A missing
     * resource is replaced with sample 4, which makes the type 3.
     */
    public static void start(Activity activity) {
        if (_resource == null) {
            setSample(4);
        }
        int type = getType();
        setActivity(activity);
        ValdelixAgreementDialogFragment.start(activity, type);
    }

    public static void forceEnd() {
        ValdelixAgreementDialogFragment.dismiss();
    }

    /**
     * Returns the stored map in its raw shape, for example
     * {"agreement":{"value":"true","time":100}}. If the preference is missing, decryption fails or
     * the text is not JSON, it returns a new empty object, so callers never receive null.
     */
    public static JSONObject getWithTime() {
        String str;
        JSONObject json;
        JSONObject agreement = new JSONObject();

        // A missing preference means nothing has been stored yet, or the settings were never set
        // up.
        str = Utils.getSharedPreferenceDataString(null, keyname());
        if (str == null) {
            LogUtils.debug("[ValdelixAgreementDialog] you may need to initialize valdelix before");
            return agreement;
        }

        str = EncryptionUtils.decryptAES128(_AgreementDataKeyword, str);
        if (str == null) {
            LogUtils.debug("[ValdelixAgreementDialog] you may need to initialize valdelix before");
            return agreement;
        }

        try {
            json = new JSONObject(str);
        } catch (JSONException exception) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to get");
            return agreement;
        }
        LogUtils.debug("[ValdelixAgreementDialog] get finish = " + str);

        return json;
    }

    /**
     * Flattens the stored map to key→value by unwrapping each {"value":…,"time":…} object.
     * Example: {"a":{"value":"1","time":100},"b":"true"} becomes {"a":"1","b":"true"}. Plain
     * values, like "b", pass through unchanged.
     */
    public static JSONObject get() {
        JSONObject agreement = getWithTime();

        JSONObject ret = new JSONObject();
        Iterator<String> iterator = agreement.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value;
            try {
                value = agreement.get(key);
            } catch (JSONException exception) {
                LogUtils.debug("[ValdelixAgreementDialog] value is null : " + key);
                continue;
            }

            // An object without a "value" key is dropped from the result rather than copied.
            if (value instanceof JSONObject) {
                try {
                    value = ((JSONObject)value).get(_keyValue);
                } catch (JSONException exception) {
                    LogUtils.debug("[ValdelixAgreementDialog] new format : value is null : " + key);
                    continue;
                }
            }
            try {
                ret.put(key, value);
            } catch (JSONException exception) {
                LogUtils.debug("[ValdelixAgreementDialog] failed to put return value : " + key);
            }
        }

        return ret;
    }

    /**
     * Serialises the timestamped map from getWithTime; an empty store gives "{}".
     */
    public static String getWithTimeByJson() {
        JSONObject agreement = getWithTime();
        String str = agreement.toString();
        LogUtils.debug("[ValdelixAgreementDialog] getWithTime = " + str);
        return str;
    }

    /**
     * Serialises the flattened map from get.
     */
    public static String getByJson() {
        JSONObject agreement = get();
        String str = agreement.toString();
        LogUtils.debug("[ValdelixAgreementDialog] get = " + str);
        return str;
    }

    /**
     * Replaces the whole encrypted blob, so callers must pass the complete merged map and not just
     * the changed keys.
     */
    private static void recordPreference(JSONObject agreement) {
        String agreementjsonstr = agreement.toString();
        String encrypted = EncryptionUtils.encryptAES128(_AgreementDataKeyword, agreementjsonstr);
        Utils.setSharedPreferenceDataString(null, keyname(), encrypted);
        LogUtils.debug("[ValdelixAgreementDialog] recordPreference = " + agreementjsonstr);
    }

    /**
     * Read-merge-write: loads the current map, overlays the keys from json, then writes everything
     * back. When init is true, keys that already exist are left alone, so an earlier choice
     * survives a page's first report. The blob is rewritten even when nothing changed.
     */
    private static void putBase(JSONObject json, boolean init) {
        JSONObject agreement = getWithTime();

        Iterator<String> iterator = json.keys();
        long now = System.currentTimeMillis();
        // Whole seconds. For example, 1234567 ms gives 1234.
        long unix = now / 1000;
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value;
            try {
                value = json.get(key);
            } catch (JSONException exception) {
                LogUtils.debug("[ValdelixAgreementDialog] value is null : " + key);
                continue;
            }

            if (init && agreement.has(key)) {
                continue;
            }
            JSONObject newval = new JSONObject();
            try {
                // An object value is stored as given and gets no timestamp. Any other value is
                // wrapped as {"value":v,"time":unix}.
                if (value instanceof JSONObject) {
                    newval = (JSONObject) value;
                } else {
                    newval.put(_keyValue, value);
                    newval.put(_keyTime, unix);
                }
                agreement.put(key, newval);
            } catch (JSONException exception) {
                LogUtils.debug("[ValdelixAgreementDialog] failed to put value : " + key);
            }
        }

        recordPreference(agreement);
    }

    /**
     * Overwrites every key in json, replacing both value and time.
     */
    public static void put(JSONObject json) {
        putBase(json, false);
    }

    /**
     * Adds only keys that are not stored yet.
     */
    public static void putForInit(JSONObject json) {
        putBase(json, true);
    }

    /**
     * Invalid JSON is logged and ignored, and nothing is written.
     */
    public static void putByJson(String jsonstr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonstr);
        } catch (JSONException exception) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to putByJson");
            return;
        }
        put(json);
    }

    public static void putForInitByJson(String jsonstr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonstr);
        } catch (JSONException exception) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to putForInitByJson");
            return;
        }
        putForInit(json);
    }

    /**
     * Stores the reference itself, so later changes to the caller's object affect the next page
     * built.
     */
    public static void setResource(JSONObject json) {
        _resource = json;
    }

    /**
     * If the string fails to parse, the previous resource stays in place.
     */
    public static void setResourceByJson(String jsonstr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonstr);
        } catch (JSONException exception) {
            LogUtils.debug("[ValdelixAgreementDialog] faild to transform to json");
            return;
        }
        setResource(json);
    }

    public static void setListener() {
        setListener(null);
    }

    /**
     * Passing null clears the listener. Only one listener is held, and each call replaces the
     * last.
     */
    public static void setListener(Listener listener) {
        if (listener != null && listener instanceof Listener) {
            LogUtils.debug("[ValdelixAgreementDialog] setListener = " + listener.getClass().getName());
        } else {
            LogUtils.debug("[ValdelixAgreementDialog] setListener = null");
            listener = null;
        }
        _listenerInstance = listener;
    }

    public static Listener getListener() {
        return _listenerInstance;
    }

    /**
     * Does nothing when no listener is set.
     */
    public static void executeListener(int status) {
        if (_listenerInstance != null && _listenerInstance instanceof Listener) {
            LogUtils.debug("[ValdelixAgreementDialog] executeListener status = " + status);
            _listenerInstance.callback(status);
        }
    }

    public static int getStatus() {
        return _status;
    }

    /**
     * Only records and logs the code. The listener is not called here.
     */
    public static void setStatus(int status) {
        _status = status;
        LogUtils.debug("[ValdelixAgreementDialog] setStatus status = " + status);
    }

    /**
     * Placeholders are replaced in a fixed order, and String.replace changes every occurrence. A
     * placeholder that appears inside text inserted earlier, such as {VALUES} inside the title, is
     * therefore also replaced by a later step.
     */
    public static String getHtml() {
        String title = getTitle();
        String message = getMessage();
        String values = getValues();
        String initvalues = getInitvalues();
        String footer = getFooter();
        String html = _htmlTemplate.replace(_keywordTitle, title);
        html = html.replace(_keywordMessage, message);
        html = html.replace(_keywordValues, values);
        html = html.replace(_keywordInitvalues, initvalues);
        html = html.replace(_keywordFooter, footer);
        return html;
    }

    /**
     * optString gives "" for a missing key, so the title is never null.
     */
    public static String getTitle() {
        if (_resource == null) {
            return "";
        }
        String res = _resource.optString(_keyTitle);
        if (res == null) {
            res = "";
        }
        return res;
    }

    private static String getMessage() {
        if (_resource == null) {
            return "";
        }
        String res = _resource.optString(_keyMsg);
        if (res == null) {
            res = "";
        }
        return res;
    }

    /**
     * Turns each object in the "values" array into rows. An array "explaination" becomes a radio
     * group; any other "explaination" becomes one checkbox. Entries are joined with the separator
     * row, and non-object elements are skipped.
     */
    private static String getValues() {
        if (_resource == null) {
            return "";
        }
        JSONArray vals = _resource.optJSONArray(_keyVals);
        if (vals == null) {
            return "";
        }
        String strvals = "";
        // A single counter across all entries keeps input ids unique. Example: two radios and then
        // a checkbox get q1, q2 and q3.
        int radioIdx = 1;
        for (int i = 0; i < vals.length(); i++) {
            JSONObject val = vals.optJSONObject(i);
            if (val == null) {
                continue;
            }
            String label = val.optString(_keyValLabel);
            String defval = val.optString(_keyDefaultVal);
            String type = val.optString(_keyValType);
            String exp = val.optString(_keyValExp);
            JSONArray expary = val.optJSONArray(_keyValExp);
            String foreword = null;
            String afterword = null;
            // For type 3 and above, optString returns "" for missing keys, so each entry gets a
            // foreword row and an afterword row, which may be empty.
            if (getType() >= 3) {
                foreword = val.optString(_keyForeword);
                afterword = val.optString(_keyAfterword);
            }
            String strlist = "";
            if (foreword != null) {
                strlist += _buttonMessageTemplate.replace(_keywordMessage, foreword);
            }
            if (expary != null) {
                for (int j = 0; j < expary.length(); j++) {
                    LogUtils.debug("radio loop");
                    String sval = expary.optString(j);
                    if (sval != null) {
                        // Radio values count from 1 within each group. For example, the second
                        // option has value "2", and a defaultvalue of "2" marks it checked.
                        String idstr = String.format("q%1d", radioIdx);
                        String valstr = String.format("%1d", j + 1);
                        ++radioIdx;
                        String radioItem = _buttonTemplate.replace(_keywordBtntype, "radio");
                        radioItem = radioItem.replace(_keywordBtnlabel, label);
                        radioItem = radioItem.replace(_keywordBtnid, idstr);
                        radioItem = radioItem.replace(_keywordBtnvalue, valstr);
                        radioItem = radioItem.replace(_keywordBtntext, sval);
                        if (defval.compareTo(valstr) == 0) {
                            radioItem = radioItem.replace(_keywordBtnchecked, "checked");
                        } else {
                            radioItem = radioItem.replace(_keywordBtnchecked, "");
                        }
                        // Every option in the group shares the entry's disabled state.
                        if (type.compareTo(_typeConstant) == 0) {
                            radioItem = radioItem.replace(_keywordBtndisable, "disabled");
                        } else {
                            radioItem = radioItem.replace(_keywordBtndisable, "");
                        }
                        strlist += radioItem;
                    }
                }
            } else if (exp != null) {
                String idstr = String.format("q%1d", radioIdx);
                ++radioIdx;
                String chkItem = _buttonTemplate.replace(_keywordBtntype, "checkbox");
                chkItem = chkItem.replace(_keywordBtnlabel, label);
                chkItem = chkItem.replace(_keywordBtnid, idstr);
                chkItem = chkItem.replace(_keywordBtnvalue, "true");
                chkItem = chkItem.replace(_keywordBtntext, exp);
                if (defval.compareTo(_valueTrue) == 0) {
                    chkItem = chkItem.replace(_keywordBtnchecked, "checked");
                } else {
                    chkItem = chkItem.replace(_keywordBtnchecked, "");
                }
                if (type.compareTo(_typeConstant) == 0) {
                    chkItem = chkItem.replace(_keywordBtndisable, "disabled");
                } else {
                    chkItem = chkItem.replace(_keywordBtndisable, "");
                }
                strlist += chkItem;
            }
            if (afterword != null) {
                strlist += _buttonMessageTemplate.replace(_keywordMessage, afterword);
            }
            // The separator goes before every entry except the first, so none leads or trails.
            if (strvals.length() > 0) {
                strvals += _separatorTemplate;
            }
            strvals = strvals + strlist;
        }
        return strvals;
    }

    /**
     * Builds the top-level checkbox for the type 3 page from the top-level label, explaination,
     * defaultvalue and foreword. Its id is fixed as c1 because the page script looks up that id to
     * gate the agree and cancel buttons. It reads _resource without a null check, and only
     * getHtml3 calls it.
     */
    private static String getTopValue() {
        String label = _resource.optString(_keyValLabel);
        String defval = _resource.optString(_keyDefaultVal);
        String exp = _resource.optString(_keyValExp);
        String foreword = _resource.optString(_keyForeword);
        String strlist = "";
        if (foreword != null) {
            strlist += _buttonMessageTemplate.replace(_keywordMessage, foreword);
        }
        String chkItem = _buttonTemplate.replace(_keywordBtntype, "checkbox");
        chkItem = chkItem.replace(_keywordBtnlabel, label);
        chkItem = chkItem.replace(_keywordBtnid, "c1");
        chkItem = chkItem.replace(_keywordBtnvalue, "true");
        chkItem = chkItem.replace(_keywordBtntext, exp);
        if (defval.compareTo(_valueTrue) == 0) {
            chkItem = chkItem.replace(_keywordBtnchecked, "checked");
        } else {
            chkItem = chkItem.replace(_keywordBtnchecked, "");
        }
        if (_typeEditable.compareTo(_typeConstant) == 0) {
            chkItem = chkItem.replace(_keywordBtndisable, "disabled");
        } else {
            chkItem = chkItem.replace(_keywordBtndisable, "");
        }
        strlist += chkItem;
        return strlist;
    }

    /**
     * Stored answers, flattened, become the page's initvalues literal. An empty store gives "{}",
     * and the script then keeps the defaults from the markup.
     */
    private static String getInitvalues() {
        JSONObject json = get();
        if (json == null) {
            return "{}";
        }
        return json.toString();
    }

    private static String getFooter() {
        if (_resource == null) {
            return "";
        }
        String res = _resource.optString(_keyFooter);
        if (res == null) {
            res = "";
        }
        return res;
    }

    /**
     * Resolves the page type, defaulting to 1. Examples: {"type":3} gives 3; a missing key gives
     * "", which returns 1; "abc" makes optInt return 0 and parseInt fail, which returns 1.
     */
    private static int getType() {
        if (_resource == null) {
            return 1;
        }
        int ret = _resource.optInt(_keyType);
        if (ret != 0) {
            return ret;
        }
        String str = _resource.optString(_keyType);
        if (str.isEmpty()) {
            return 1;
        }
        try {
            ret = Integer.parseInt(str);
            return ret;
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Builds the type 2 page. It uses only top-level keys and ignores any "values" array.
     */
    public static String getHtml2() {
        String title = getTitle();
        String message = getMessage();
        String initvalues = getInitvalues();
        String footer = getFooter();
        String html = _htmlTemplate2.replace(_keywordTitle, title);
        html = html.replace(_keywordMessage, message);
        // Runs after the message is inserted, so checkbox placeholders inside the message text are
        // also replaced.
        html = replaceCheckboxValue(html);
        html = html.replace(_keywordInitvalues, initvalues);
        html = html.replace(_keywordFooter, footer);
        html = html.replace(_keywordButtonLayout, getButtonLayout());
        return html;
    }

    /**
     * Builds the type 3 page: entry rows first, then a separator, then the top-level c1 checkbox.
     * The separator is added only when there are entry rows.
     */
    public static String getHtml3() {
        String title = getTitle();
        String message = getMessage();
        String topValue = getTopValue();
        String values = getValues();
        if (values.length() > 0) {
            values += _separatorTemplate;
        }
        values += topValue;
        String initvalues = getInitvalues();
        String footer = getFooter();
        String html = _htmlTemplate3.replace(_keywordTitle, title);
        html = html.replace(_keywordMessage, message);
        html = html.replace(_keywordValues, values);
        html = html.replace(_keywordInitvalues, initvalues);
        html = html.replace(_keywordFooter, footer);
        html = html.replace(_keywordButtonLayout, getButtonLayout());
        return html;
    }

    /**
     * Fills the single checkbox of the type 2 template from top-level label, explaination and
     * defaultvalue. Only defaultvalue "true" marks it checked. The stored value in initvalues can
     * still change that on load.
     */
    private static String replaceCheckboxValue(String html) {
        if (_resource == null) {
            return html;
        }
        String label = _resource.optString(_keyValLabel);
        String defval = _resource.optString(_keyDefaultVal);
        String exp = _resource.optString(_keyValExp);
        String ret = html;
        if (label != null) {
            ret = ret.replace(_keywordBtnlabel, label);
        } else {
            ret = ret.replace(_keywordBtnlabel, "");
        }
        if (exp != null) {
            ret = ret.replace(_keywordBtntext, exp);
        } else {
            ret = ret.replace(_keywordBtntext, "");
        }
        if (defval.compareTo(_valueTrue) == 0) {
            ret = ret.replace(_keywordBtnchecked, "checked");
        } else {
            ret = ret.replace(_keywordBtnchecked, "");
        }
        return ret;
    }

    /**
     * "reverse" puts cancel before agree. Any other value, including a missing key, keeps agree
     * first.
     */
    private static String getButtonLayout() {
        String layouttmpl = _buttonLayoutNormalTemplate;
        if (_resource != null) {
            String type = _resource.optString(_keyButtonLayout);
            if (type.compareTo(_typeReverse) == 0) {
                layouttmpl = _buttonLayoutReverseTemplate;
            } else if (type.compareTo(_typeNormal) == 0) {
                // normal keeps the default layout
            }
        }
        return replaceButton(layouttmpl);
    }

    /**
     * Fills the agree and cancel labels. A missing key gives an empty label, because optString
     * returns "".
     */
    private static String replaceButton(String html) {
        if (_resource == null) {
            return html;
        }
        String btnagree = _resource.optString(_keyAgree);
        String btncancel = _resource.optString(_keyCancel);
        String ret = html;
        if (btnagree != null) {
            ret = ret.replace(_keywordBtnagree, btnagree);
        } else {
            ret = ret.replace(_keywordBtnagree, "");
        }
        if (btncancel != null) {
            ret = ret.replace(_keywordBtncancel, btncancel);
        } else {
            ret = ret.replace(_keywordBtncancel, "");
        }
        return ret;
    }

    /**
     * Receives the status code passed to executeListener.
     */
    static public interface Listener {
        public void callback(int status);
    }

    /**
     * Default sample without "type", so getType gives 1. It has a "values" array holding one radio
     * group and one checkbox.
     */
    private static final String _samplejson = "{\"title\":\"パーソナライズド広告の管理設定\",\"message\":\"このアプリに表示される広告を管理します。\",\"values\":[{\"label\":\"personalized\",\"explaination\":[\"<strong>広告をパーソナライズする</strong><br>このアプリでのアクティビティを広告のパーソナライズに使用する\",\"<strong>広告をパーソナライズしない</strong><br>このアプリでのアクティビティを広告のパーソナライズに使用しない\"],\"type\":\"editable\",\"defaultvalue\":\"1\"},{\"label\":\"agreement\",\"explaination\":\"<strong>同意依頼文章</strong><br>広告・サービス向上のための個人情報収集に同意します\",\"type\":\"editable\",\"defaultvalue\":\"true\"}],\"footer\":\"一部のブラウザまたはデバイスでは、設定が恒久的に保存されない場合があります。<br>詳しくは<a href=\\\"https://sample.example/privacy/ja/\\\">プライバシーポリシー</a>をご覧ください。<br>\"}";
    /**
     * Type 2 sample with one top-level checkbox and no "buttonlayout", so agree comes first.
     */
    private static final String _samplejson2 = "{\"type\":2,\"title\":\"パーソナライズド広告の表示に関する同意\",\"message\":\"<p>■デジタル広告の表示にともない、以下の個人データ処理に関する利用目的を追加します。<br>・お客さまに対する広告表示回数を収集し利用します。</p><p>■パーソナライズド広告の表示に関して<br>パーソナライズド広告の表示に関しては、お客さまに同意いただいた上で以下の通り利用します。<br>・お客さまのデータを基に当社の収益獲得を目的としたパーソナライズド広告を配信するため。<br>&nbsp;&nbsp;パーソナライズド広告とは以下を意味します。<br>&nbsp;&nbsp;お客さまの興味関心、趣味嗜好、行動履歴、IPアドレスから判別される国・地域などのデータを基にお客さまに最適化された効果的な広告</p>\",\"label\":\"adAgreement\",\"explaination\":\"<strong>パーソナライズド広告の表示に同意します。</strong><br>（同意されない場合は、お客さまにパーソナライズされない広告が表示されます）\",\"defaultvalue\":\"false\",\"agree\":\"同意する\",\"cancel\":\"同意しない\"}";
    /**
     * Type 2 sample with a footer and "buttonlayout" set to "reverse".
     */
    private static final String _samplejson3 = "{\"type\":2,\"title\":\"タイトル\",\"message\":\"<p>本文１<br>本文２<br></p>\",\"label\":\"question1\",\"explaination\":\"質問１\",\"defaultvalue\":\"true\",\"footer\":\"<p>フッター文<br>フッター文<br></p>\",\"agree\":\"同意する\",\"cancel\":\"同意しない\",\"buttonlayout\":\"reverse\"}";
    /**
     * Type 3 sample that start falls back to. It has two radio groups with foreword and afterword,
     * plus a top-level checkbox that gates the buttons.
     */
    private static final String _samplejson4 = "{\"type\":3,\"title\":\"個人情報を利用した機能について\",\"message\":\"<p>■データを収集する当事者<br>・株式会社サンプル一<br>・株式会社サンプル二<br>・株式会社サンプル三<br></p><p>■収集・利用するお客様のデータ<br>以下のデータを収集し、最大30日間利用します。<br>・お客様のデバイスに搭載されたGPSから取得する位置情報とデバイスの動きに関する情報<br>・お客様のデバイスで使用している各種センサーやモバイルネットワークに関する情報、WiFiのBSSIDやSSID、Bluetoothのレシーバ情報などから推定される位置情報<br></p><p>■当社は、詳細な位置情報を利用した機能提供にともない、以下の個人データ処理に関する利用目的を追加します。<br>「収集・利用するお客様のデータ」の各種データを利用して、お客様の正確な現在地を取得し、以下の機能の提供に利用します。<br>・現在地周辺の情報の表示、および、地理情報が参加条件となっているイベントやキャンペーンへの資格条件の確認<br></p>\",\"values\":[{\"label\":\"approval1\",\"foreword\":\"このアプリで集客において個人情報を利用する事を\",\"explaination\":[\"許可する\",\"許可しない\"],\"afterword\":\"※「許可しない」選択時は個人情報を使用しない広告が表示されます。\",\"type\":\"editable\",\"defaultvalue\":\"1\"},{\"label\":\"approval2\",\"foreword\":\"このアプリで収益において個人情報を利用することを\",\"explaination\":[\"許可する\",\"許可しない\"],\"afterword\":\"※「許可しない」選択時は個人情報を使用しない広告が表示されます。\",\"type\":\"editable\",\"defaultvalue\":\"1\"}],\"label\":\"agreement4\",\"foreword\":\"お客様のプレイデータ、行動履歴、興味関心、国・地域などのデータを基に本サービス内に限らず最適化された広告が提示されます。<br>同意されない場合でも、問題なく本サービスをご利用いただくことができます。<br>また、本サービスの (Privacy Setting) にていつでも同意を撤回することができます。\",\"explaination\":\"上記の内容に同意します。\",\"defaultvalue\":\"false\",\"agree\":\"同意する\",\"cancel\":\"同意しない\",\"buttonlayout\":\"reverse\"}";
}
