/*
 * Exposes payment methods to the page in the web view through a JavaScript bridge and sends each
 * outcome back through the bridge's CompletionHandler as a JSON string. Alipay payments run the
 * SDK pay task on a new thread and complete the handler with the returned result map. WeChat
 * payments store the handler, send a pay request, and complete the handler later in onResp. onResp
 * only fires after the host passes the returning intent to handleIntent. wxApi exists only after
 * onActivityCreated, so both WeChat paths need that to have run.
 */
package hk.ralteto.schoolinkdev.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hk.ralteto.schoolinkdev.Slog;
import hk.ralteto.schoolinkdev.base.BaseOAuthWebFragment;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;

public abstract class CommonPaymentFragment extends BaseOAuthWebFragment implements IWXAPIEventHandler
{
    private IWXAPI wxApi;
    /**
     * Holds the handler for the most recent WeChat payment. Each makePaymentBocWechat call
     * replaces it, and onDestroy clears it.
     */
    private CompletionHandler wxPayHandler;

    /**
     * The host must forward the intent that WeChat returns with. wxApi then calls onReq or onResp
     * on this fragment.
     */
    public void handleIntent(Intent intent)
    {
        wxApi.handleIntent(intent, this);
    }

    /**
     * arg must be a JSONObject holding orderSpec and signedString. The payload is orderSpec
     * followed by the quoted signature and the RSA2 sign type. If either key is missing, the
     * exception is printed and the handler is never completed.
     */
    @JavascriptInterface
    public void makePaymentAlipay(final Object arg, final CompletionHandler handler) {
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        JSONObject arg0 = (JSONObject) arg;
        try {
            final String payload = String.format("%s&sign=\"%s\"&sign_type=\"RSA2\"", arg0.getString("orderSpec"), arg0.getString("signedString"));
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                   // Each entry of the returned result map is copied into the JSON object as a
                   // string property before the handler is completed.
                   Map<String, String> result = new PayTask(getActivity()).payV2(payload, true);
                   JsonObject args = new JsonObject();
                   for (Map.Entry<String, String> entry : result.entrySet())
                   {
                       args.addProperty(entry.getKey() ,entry.getValue());
                   }
                   Slog.log(args.toString());
                   handler.complete(args.toString());
                }
            };
            // The pay task runs on its own thread. The handler is completed from that thread when
            // payV2 returns.
            new Thread(runnable).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as makePaymentAlipay, except the order string is passed to payV2 unchanged with no
     * signature appended.
     */
    @JavascriptInterface
    public void makePaymentBocAlipay(final Object arg, final CompletionHandler handler) {
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        JSONObject arg0 = (JSONObject) arg;
        try {
            final String payload = arg0.getString("orderString");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Map<String, String> result = new PayTask(CommonPaymentFragment.this.getActivity()).payV2(payload, true);
                    JsonObject args = new JsonObject();
                    for (Map.Entry<String, String> entry : result.entrySet()) {
                        args.addProperty(entry.getKey(), entry.getValue());
                    }
                    Slog.log(args.toString());
                    handler.complete(args.toString());
                }
            };
            new Thread(runnable).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void makePaymentBocWechat(final Object arg, final CompletionHandler handler)
    {
        try
        {
            // The handler is stored before parsing. A missing key therefore still replaces the
            // previous handler, even though no request is sent.
            wxPayHandler = handler;
            JSONObject arg0 = (JSONObject) arg;
            PayReq payReq = new PayReq();
            // Each PayReq field is copied from the lowercase key of the same name.
            payReq.appId = arg0.getString("appid");
            payReq.partnerId = arg0.getString("partnerid");
            payReq.prepayId = arg0.getString("prepayid");
            payReq.nonceStr = arg0.getString("noncestr");
            payReq.timeStamp = arg0.getString("timestamp");
            payReq.packageValue = arg0.getString("package");
            payReq.sign = arg0.getString("sign");
            wxApi.sendReq(payReq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
    }

    @Override
    public void onDestroy()
    {
        // Clearing the handler here means a response that arrives after destruction is not passed
        // to the page.
        wxPayHandler = null;
        super.onDestroy();
    }

    private Object pendingPayObject;
    private CompletionHandler pendingAlipayHandler;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. The stored Alipay payment is
        // retried only when both pending fields are set.
        if (requestCode == 8193 && grantResults.length > 0 && grantResults[0] == 0 && pendingPayObject != null && pendingAlipayHandler != null)
        {
            makePaymentAlipay(pendingPayObject, pendingAlipayHandler);
        }
    }

    @Override
    public void onReq(BaseReq baseReq)
    {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other type are ignored. errCode is sent as a string, so a code of 0
        // arrives as {"errCode":"0",...}.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
        {
            if(wxPayHandler != null)
            {
                JsonObject args = new JsonObject();
                args.addProperty("errCode", Integer.toString(baseResp.errCode));
                args.addProperty("errStr", baseResp.errStr);
                wxPayHandler.complete(args.toString());
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
