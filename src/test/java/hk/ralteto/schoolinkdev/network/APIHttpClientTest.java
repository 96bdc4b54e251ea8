/*
 * Checks that APIHttpClient's OkHttp callbacks report an error when a 200 reply holds the wrong
 * kind of JSON. An object callback given an array, and an array callback given an object, each
 * call onException with the HTTP code and never onGetData. The callbacks are driven directly
 * through onResponse with a built response, so no network is used.
 */
package hk.ralteto.schoolinkdev.network;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A successful answer of the other JSON kind ends the call with onException, not with silence. */
@RunWith(RobolectricTestRunner.class)
public class APIHttpClientTest {

    private static Response answer(String body) {
        // OkHttp's Response.Builder needs a request, a protocol, a code and a message before
        // build() will succeed. The body is labelled as JSON.
        return new Response.Builder().request(new Request.Builder().url("https://api.school.test/api/x").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    @Test
    public void anAnswerOfTheWrongKindEndsInOnException() throws Exception {
        List<String> ends = new ArrayList<>();
        // No Call exists here, so null is passed. The test relies only on the response.
        APIHttpClient.okJsonObjectCallback(new APIHttpClient.FutureCallback<JsonObject>() {
            public void onGetData(int code, JsonObject data) { ends.add("data"); }
            public void onException(int code, Exception e) { ends.add("exception " + code); }
        }).onResponse(null, answer("[1, 2]"));
        APIHttpClient.okJsonArrayCallback(new APIHttpClient.FutureCallback<JsonArray>() {
            public void onGetData(int code, JsonArray data) { ends.add("data"); }
            public void onException(int code, Exception e) { ends.add("exception " + code); }
        }).onResponse(null, answer("{\"success\": true}"));
        // Each callback ended exactly once, in onException with code 200.
        assertEquals(List.of("exception 200", "exception 200"), ends);
    }
}
