// A small working stand-in for DSBridge (wendu.dsbridge), written from the app's calls.
//
// The page calls window._dsbridge.call("namespace.method", argsJson), where argsJson is
// {"data": <value>, "_dscbstub": "<name of a global callback function>"} (the stub is left out for
// a sync call). The @JavascriptInterface method of the object added under that namespace is run
// with the data (a JSONObject, JSONArray, String, Number or Boolean; null when absent):
//  - sync form  method(Object): call() returns {"code":0,"data":<return value>};
//  - async form method(Object, CompletionHandler): call() returns {"code":0} and the handler's
//    complete(x) later runs window[<stub>](x) on the UI thread through evaluateJavascript, then
//    deletes that callback. A String x reaches the page as a JS string.
// An unknown method answers {"code":-1,"data":"<message>"}.
package wendu.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike DSBridge's DWebView, this stub registers no internal "_dsb" namespace (such as
 * hasNativeMethod or dsinit) and has no callHandler, so Java cannot call page functions through
 * the bridge.
 */
public class DWebView extends WebView {
    private final Map<String, Object> javascriptObjects = new HashMap<String, Object>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    /** The object the page sees as window._dsbridge. */
    public class Bridge {
        @JavascriptInterface
        public String call(String method, String argsJson) {
            return DWebView.this.call(method, argsJson);
        }
    }

    /** Makes the object's @JavascriptInterface methods callable as "namespace.method". */
    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        synchronized (javascriptObjects) {
            if (object == null) {
                javascriptObjects.remove(namespace);
            } else {
                javascriptObjects.put(namespace, object);
            }
        }
    }

    private String call(String method, String argsJson) {
        int dot = method.lastIndexOf('.');
        String namespace = (dot >= 0) ? method.substring(0, dot) : "";
        String name = method.substring(dot + 1);
        Object target;
        synchronized (javascriptObjects) {
            target = javascriptObjects.get(namespace);
        }
        try {
            Object data = null;
            String callback = null;
            if (argsJson != null && argsJson.length() > 0) {
                JSONObject args = new JSONObject(argsJson);
                data = args.opt("data");
                if (data == JSONObject.NULL) {
                    data = null;
                }
                callback = args.optString("_dscbstub", null);
            }
            if (target == null) {
                return error("No object for namespace " + namespace);
            }
            Method async = findMethod(target, name, Object.class, CompletionHandler.class);
            if (async != null) {
                async.invoke(target, data, new Completion(callback));
                return new JSONObject().put("code", 0).toString();
            }
            Method sync = findMethod(target, name, Object.class);
            if (sync == null) {
                return error("No @JavascriptInterface method " + method);
            }
            Object result = sync.invoke(target, data);
            JSONObject answer = new JSONObject().put("code", 0);
            if (result != null) {
                answer.put("data", result);
            }
            return answer.toString();
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            return error(String.valueOf(e.getCause()));
        } catch (JSONException | IllegalAccessException e) {
            e.printStackTrace();
            return error(e.toString());
        }
    }

    private static Method findMethod(Object target, String name, Class<?>... types) {
        try {
            Method method = target.getClass().getMethod(name, types);
            return method.isAnnotationPresent(JavascriptInterface.class) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("code", -1).put("data", message).toString();
        } catch (JSONException e) {
            return "{\"code\":-1}";
        }
    }

    private static String toJs(Object value) {
        if (value == null) {
            return "undefined";
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return JSONObject.quote(value.toString());
    }

    private class Completion implements CompletionHandler<Object> {
        private final String callback;

        Completion(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object value) {
            answer(toJs(value));
        }

        @Override
        public void complete() {
            answer("undefined");
        }

        private void answer(String jsValue) {
            if (callback == null) {
                return;
            }
            final String script = "(function(n){var f=window[n];if(typeof f==='function'){delete window[n];f("
                    + jsValue + ");}})(" + JSONObject.quote(callback) + ")";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }
}
