package com.evtalio.android.service;

import com.evtalio.android.model.SMSData;
import com.evtalio.android.service.background.AutomaticVerificationSuccessCallback;
import com.evtalio.android.service.background.OTPSMSReceiver;
import com.evtalio.android.service.background.OTPVerificationSuccessReceiver;
import com.evtalio.android.service.background.impl.DefaultOTPSMSReceiver;
import com.evtalio.android.service.background.impl.DefaultOTPVerificationSuccessReceiver;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * ServiceFactory
 * Creates and caches the Retrofit clients and the services built on them.
 *
 * This is the starting point to make an SMS transactional request, an account query or an OTP service orders.
 * Call one the following methods to get an instance:
 * <ul>
 *     <li>{@link #newInstance(String, String)}</li>
 *     <li>{@link #newInstance(String, String, String)}</li>
 * </ul>
 * Then use one of these methods to get a specific service instance:
 * <ul>
 *     <li>{@link #createSMSService()}</li>
 *     <li>{@link #createQueryService()}</li>
 *     <li>{@link #createOTPService()}</li>
 * </ul>
 * Note that only one instance per service is generated, so you can store it as a static field. If you don't
 * need a service, don't create it.
 */
public class ServiceFactory {

    /**
     * Process-wide singleton; once set, later getInstance calls return it and ignore their
     * arguments until clear() resets it.
     */
    private static ServiceFactory factory;

    private Retrofit standardRetrofit;
    private Retrofit otpRetrofit;

    private RetrofitSMSService retrofitSMSService;
    private RetrofitQueryService retrofitQueryService;
    private RetrofitOTPService retrofitOTPService;

    private QueryService queryService;
    private SMSService smsService;
    private OTPService otpService;

    private String username;
    private String password;

    private String env;

    /**
     * Read only when the singleton is first built, so it must be set before the first getInstance
     * call to take effect.
     */
    public static boolean DEBUG = false;

    /**
     * The server both Retrofit clients address; like DEBUG, read only when the singleton is built.
     */
    public static String BASE_URL = "https://api.evtalio.com/";

    private ServiceFactory(String username, String password, String env, Retrofit standardRetrofit, Retrofit otpRetrofit)
    {
        this.username = username;
        this.password = password;
        this.env = env;
        this.standardRetrofit = standardRetrofit;
        this.otpRetrofit = otpRetrofit;
    }

    /**
     * Lazily created and cached, so every caller shares one proxy built on the standard XML
     * client.
     */
    private RetrofitSMSService createRetrofitSMSService() {
        if(retrofitSMSService == null)
            retrofitSMSService = standardRetrofit.create(RetrofitSMSService.class);
        return retrofitSMSService;
    }

    public RetrofitQueryService createRetrofitQueryService() {
        if(retrofitQueryService == null)
            retrofitQueryService = standardRetrofit.create(RetrofitQueryService.class);

        return retrofitQueryService;
    }

    /**
     * Built on otpRetrofit, whose only converter handles Boolean and Void, so OTP endpoints must
     * return one of those.
     */
    private RetrofitOTPService createRetrofitOTPService() {
        if(retrofitOTPService == null)
            retrofitOTPService = otpRetrofit.create(RetrofitOTPService.class);
        return retrofitOTPService;
    }

    /**
     * Returns a service to send transactional SMS
     */
    public SMSService createSMSService()
    {
        if(smsService==null)
            smsService = new SMSServiceImpl(createRetrofitSMSService());
        return smsService;
    }

    /**
     * Returns a service to issue account queries
     */
    public QueryService createQueryService()
    {
        if(queryService==null)
            queryService = new QueryServiceImpl(createRetrofitQueryService());
        return queryService;
    }

    /**
     * Returns a service to perform OTP orders and queries
     */
    public OTPService createOTPService()
    {
        if(otpService==null)
            otpService = new OTPServiceImpl(createRetrofitOTPService());
        return otpService;
    }

    public OTPSMSReceiver createOTPSMSReceiver(String sender, String messageTemplate, String phoneNumber) {
        return new DefaultOTPSMSReceiver(sender, messageTemplate, phoneNumber, username, password, env);
    }

    public OTPVerificationSuccessReceiver createOTPVerificationSuccessReceiver(AutomaticVerificationSuccessCallback callback)
    {
        return new DefaultOTPVerificationSuccessReceiver(callback);
    }

    /**
     * Builds (if this is the first time) or returns the current {@link ServiceFactory} object
     * addressing the production environment.
     * @return The generated instance
     */
    public static ServiceFactory newInstance(String user, String password) {
        return getInstance(user, password);
    }

    /**
     * Builds (if this is the first time) or returns the current {@link ServiceFactory} object
     * addressing the customEnv environment.
     * @return The generated instance
     */
    public static ServiceFactory newInstance(String user, String password, String customEnv) {
        return getInstance(user, password, customEnv);
    }

    public static ServiceFactory getInstance(String username, String password) {
        return getInstance(username, password, null);
    }

    /**
     * A null or empty env leaves the OTP client without the env parameter; the standard client never
     * gets it.
     */
    public static ServiceFactory getInstance(String username, String password, String env)
    {
        if(factory!=null)
            return factory;
        // Fails fast with a clear message if a required library is absent, before any of its
        // classes are touched below.
        checkRuntime();
        // init client
        Interceptor interceptor = new AuthenticationInterceptor(username, password);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(interceptor);

        // otp client adds the 'env' query parameter when one is given
        OkHttpClient.Builder httpClientOTP = new OkHttpClient.Builder();
        httpClientOTP.addInterceptor(interceptor);

        // Checked only on the OTP builder; the shared authentication interceptor was added to both
        // clients above.
        if(env != null && env.length() > 0) {
            httpClientOTP.addInterceptor(new EnvInterceptor(env));
        }

        // logging
        if(DEBUG) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClient.addInterceptor(logging);
            httpClientOTP.addInterceptor(logging);
        }

        // simple xml converter (custom)
        SimpleXmlConverterFactory xml = SimpleXmlConverterFactory.create(SimpleXmlSerializerFactory.getSerializerInstance());

        Retrofit standardRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(xml)
                .client(httpClient.build())
                .build();

        // No XML converter here: any response type other than Boolean or Void finds no converter
        // in this Retrofit.
        Retrofit otpRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(StringToBooleanResponseBodyConverterFactory.getInstance())
                .client(httpClientOTP.build())
                .build();

        factory = new ServiceFactory(username, password, env, standardRetrofit, otpRetrofit);
        return factory;
    }

    /**
     * Class.forName on one class per artifact; the map key is used only in the error message.
     */
    private static void checkRuntime() {
        Map<String, String> dependencies = new HashMap<String, String>();
        dependencies.put("com.squareup.retrofit2:converter-simplexml", "org.simpleframework.xml.Serializer");
        dependencies.put("com.squareup.retrofit2:retrofit", "retrofit2.Retrofit");
        dependencies.put("com.squareup.okhttp3:logging-interceptor", "okhttp3.logging.HttpLoggingInterceptor");
        for(Map.Entry<String, String> entry : dependencies.entrySet()) {
            try {
                Class.forName(entry.getValue());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Dependency " + entry.getKey() + " not met.");
            }
        }
    }

    /**
     * Resets some internal state.
     * Nulls the static singleton too, so the next getInstance builds fresh clients with new
     * credentials; services already handed out keep working.
     */
    public void clear()
    {
        factory = null;
        standardRetrofit = null;
        otpRetrofit = null;
        retrofitQueryService = null;
        retrofitSMSService = null;
        retrofitOTPService = null;
        queryService = null;
        smsService = null;
        otpService = null;
        username = null;
        password = null;
        env = null;
    }

    // inner classes
    static class SimpleXmlSerializerFactory {

        static Serializer instance;

        private SimpleXmlSerializerFactory() {}

        /**
         * Lazy and unsynchronized; concurrent first calls may each build a Persister, and the last
         * one assigned wins.
         */
        public static Serializer getSerializerInstance() {
            if(instance == null) {
                // Bindings are added after the Persister is built; this works because the
                // RegistryStrategy keeps a reference to this same registry.
                Registry registry = new Registry();
                Strategy registryStrategy = new RegistryStrategy(registry);
                Format format = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                Persister persister = new Persister(registryStrategy, format);
                try {
                    registry.bind(Boolean.class, BooleanConverter.class);
                    registry.bind(Date.class, DateConverter.class);
                    registry.bind(SMSData.AckLevel.class, AckLevelConverter.class);
                } catch (Exception ex) {
                    throw new RuntimeException("A fatal error occurred while configuring the SimpleXML serializer", ex);
                }
                instance = persister;
            }
            return instance;
        }

        public static class AckLevelConverter implements org.simpleframework.xml.convert.Converter<SMSData.AckLevel> {

            @Override
            public SMSData.AckLevel read(InputNode node) throws Exception {
                String value = node.getValue();
                // Matches on the wire value, not the enum name; an unknown or null value yields
                // null rather than an error.
                for(SMSData.AckLevel level : SMSData.AckLevel.values()) {
                    if(level.getValue().equals(value)) {
                        return level;
                    }
                }
                return null;
            }

            @Override
            public void write(OutputNode node, SMSData.AckLevel value) throws Exception {
                node.setValue(value.getValue());
            }
        }

        public static class BooleanConverter implements org.simpleframework.xml.convert.Converter<Boolean> {

            @Override
            public Boolean read(InputNode node) throws Exception {
                // Only "1" reads as true; "0" or any other integer is false, a missing value is
                // false, and non-numeric text throws NumberFormatException.
                String value = node.getValue();
                if(value != null) {
                    int intValue = Integer.parseInt(value);
                    return intValue == 1;
                }
                return false;
            }

            @Override
            public void write(OutputNode node, Boolean value) throws Exception {
                // False is written by removing the node, so it is omitted rather than sent as "0".
                if(value) {
                    node.setValue("1");
                } else {
                    node.remove();
                }
            }
        }

        public static class DateConverter implements org.simpleframework.xml.convert.Converter<Date> {

            /**
             * Shared static SimpleDateFormat; it is not thread-safe, so every parse or format
             * call holds its lock.
             */
            private static SimpleDateFormat sdf;

            static {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Dates are read and written as GMT wall-clock time, e.g. "2020-01-02 03:04:05" is
                // that instant in GMT, whatever the device zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            @Override
            public Date read(InputNode node) throws Exception {
                String value = node.getValue();
                if(value != null) {
                    synchronized (sdf) {
                        return sdf.parse(value);
                    }
                }
                return null;
            }

            @Override
            public void write(OutputNode node, Date value) throws Exception {
                synchronized (sdf) {
                    node.setValue(sdf.format(value));
                }
            }
        }
    }

    static class StringToBooleanResponseBodyConverterFactory extends Converter.Factory {
        private static StringToBooleanResponseBodyConverterFactory instance;
        private StringToBooleanResponseBodyConverterFactory() {}

        public static StringToBooleanResponseBodyConverterFactory getInstance() {
            if(instance == null) {
                instance = new StringToBooleanResponseBodyConverterFactory();
            }
            return instance;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Void responses reuse the Boolean converter; its result is simply discarded by
            // Retrofit.
            if(type == Boolean.class) {
                return StringToBooleanResponseBodyConverter.INSTANCE;
            } else if(type == Void.class) {
                return StringToBooleanResponseBodyConverter.INSTANCE;
            } else {
                // unrecognized type, delegate to the next factory
                return null;
            }
        }

        static final class StringToBooleanResponseBodyConverter implements Converter<ResponseBody, Boolean> {

            static final StringToBooleanResponseBodyConverter INSTANCE = new StringToBooleanResponseBodyConverter();

            private StringToBooleanResponseBodyConverter() {}
            @Override
            public Boolean convert(ResponseBody value) throws IOException {
                // string() reads the whole body; an empty body maps to null, otherwise only an
                // exact "1" or "true" is true (case-sensitive).
                String s = value.string();
                if(s.equals("")) {
                    return null;
                } else {
                    return s.equals("1") || s.equals("true");
                }
            }
        }
    }
}
