/*
 * Checks rules that need no server: how AuthenticationInterceptor follows the X-EvtaLio-Auth
 * marker, the XML the factory's serializer writes for an SMSData, that serializing from many
 * threads keeps each SMS's own date, and how plain-text answers convert to Boolean.
 */
package com.evtalio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evtalio.android.model.SMSBuilder;
import com.evtalio.android.model.SMSData;
import com.evtalio.android.service.ServiceFactory.StringToBooleanResponseBodyConverterFactory.StringToBooleanResponseBodyConverter;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;

public class RulesTest {

    /**
     * Set by the last interceptor; it is a field because the lambda can't assign a local.
     */
    private Request sent;

    /** Sends the request through AuthenticationInterceptor and keeps what would reach the server */
    private Request authenticate(Request request) throws Exception {
        // The second interceptor ends the chain with a canned 200, so no network is used and sent
        // holds the request exactly as the first interceptor passed it on.
        new OkHttpClient.Builder()
                .addInterceptor(new AuthenticationInterceptor("a", "b"))
                .addInterceptor(chain -> {
                    sent = chain.request();
                    return new Response.Builder().request(sent).protocol(Protocol.HTTP_1_1)
                            .code(200).message("OK").body(ResponseBody.create(null, "")).build();
                })
                .build().newCall(request).execute();
        return sent;
    }

    @Test
    public void authenticationInterceptorFollowsTheMarkerHeader() throws Exception {
        // With the Query marker, the credentials go into the URL as username and password
        // parameters after the existing ones, and the marker header is removed.
        Request query = authenticate(new Request.Builder().url("http://host/otp?x=1").header("X-EvtaLio-Auth", "Query").build());
        assertEquals("http://host/otp?x=1&username=a&password=b", query.url().toString());
        assertNull(query.header("X-EvtaLio-Auth"));
        assertNull(query.header("Authorization"));

        // With the Basic marker, an Authorization header is added and the URL is left as it was.
        Request basic = authenticate(new Request.Builder().url("http://host/balance").header("X-EvtaLio-Auth", "Basic").build());
        assertEquals("Basic YTpi", basic.header("Authorization"));
        assertNull(basic.header("X-EvtaLio-Auth"));
        assertEquals("http://host/balance", basic.url().toString());

        // With no marker, the request passes through unchanged.
        Request none = authenticate(new Request.Builder().url("http://host/balance").build());
        assertNull(none.header("Authorization"));
        assertEquals("http://host/balance", none.url().toString());
    }

    private static String xml(SMSData sms) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ServiceFactory.SimpleXmlSerializerFactory.getSerializerInstance().write(sms, out);
        // Whitespace between tags is dropped so the asserts don't depend on indentation.
        return out.toString("UTF-8").replaceAll(">\\s+<", "><");
    }

    @Test
    public void everyBuilderFieldReachesTheXml() throws Exception {
        String xml = xml(new SMSBuilder()
                .setRecipients(Arrays.asList("111", "222")).setMessage("Hi").setTpoa("Shop")
                .setSubId("s1").setLabel("l1").setTest(true).setAckUrl("http://ack")
                .setAckLevel(SMSData.AckLevel.OPERATOR).setShortLink(true).setClickUrl("http://click")
                .setScheduled(new Date(1577934245000L)).setLongMessage(true).setCrt("c1")
                .setUcs2(true).setNoFilter(true).createSMSData());
        // endsWith ignores whatever precedes the root. Elements follow the field order of SMSData,
        // true flags are written as 1, the ack level as its value and the date as yyyy-MM-dd
        // HH:mm:ss.
        assertTrue(xml, xml.endsWith("<sms><recipient><msisdn>111</msisdn></recipient>"
                + "<recipient><msisdn>222</msisdn></recipient><message>Hi</message><tpoa>Shop</tpoa>"
                + "<subid>s1</subid><label>l1</label><test>1</test><ackurl>http://ack</ackurl>"
                + "<acklevel>operator</acklevel><shortlink>1</shortlink><clickurl>http://click</clickurl>"
                + "<scheduled>2020-01-02 03:04:05</scheduled><longmessage>1</longmessage><crt>c1</crt>"
                + "<ucs2>1</ucs2><nofilter>1</nofilter></sms>"));
    }

    @Test
    public void falseFlagsAndUnsetFieldsAreLeftOut() throws Exception {
        String xml = xml(new SMSBuilder().setRecipient("111").setMessage("Hi").createSMSData());
        // Nothing beyond the recipient and the message appears.
        assertTrue(xml, xml.endsWith("<sms><recipient><msisdn>111</msisdn></recipient><message>Hi</message></sms>"));
    }

    @Test
    public void smsScheduledAtOnceKeepTheirOwnDates() throws Exception {
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // SimpleDateFormat is not thread-safe, so the expected strings are formatted here on the
        // test thread only, while the serializer runs on 8 threads at once.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> written = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            // Each index shifts the date by the same step, so all 400 dates differ.
            Date scheduled = new Date(1577934245000L + i * 90061000L);
            expected.add("<scheduled>" + gmt.format(scheduled) + "</scheduled>");
            written.add(pool.submit(() -> xml(new SMSBuilder().setRecipient("111").setMessage("Hi")
                    .setScheduled(scheduled).createSMSData())));
        }
        // shutdown still runs the queued tasks, and get below waits for each one.
        pool.shutdown();
        for (int i = 0; i < 400; i++) {
            String xml = written.get(i).get();
            assertTrue(xml, xml.contains(expected.get(i)));
        }
    }

    @Test
    public void plainTextAnswersConvertToBoolean() throws Exception {
        StringToBooleanResponseBodyConverter converter = StringToBooleanResponseBodyConverter.INSTANCE;
        // An empty body converts to null, "1" and "true" both convert to the shared Boolean.TRUE,
        // and "0" converts to false.
        assertNull(converter.convert(ResponseBody.create(null, "")));
        assertSame(Boolean.TRUE, converter.convert(ResponseBody.create(null, "1")));
        assertSame(Boolean.TRUE, converter.convert(ResponseBody.create(null, "true")));
        assertFalse(converter.convert(ResponseBody.create(null, "0")));
    }
}
