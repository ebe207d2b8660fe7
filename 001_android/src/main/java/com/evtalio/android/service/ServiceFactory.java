package com.evtalio.android.service;

import com.evtalio.android.model.SMSData;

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
     * Process-wide singleton; later newInstance calls ignore their arguments until clear() resets
     * it.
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

    /**
     * When set to true, a logging interceptor is added to the OkHttpClient.
     */
    public static boolean DEBUG = false;

    private ServiceFactory(Retrofit standardRetrofit, Retrofit otpRetrofit) {
        this.standardRetrofit = standardRetrofit;
        this.otpRetrofit = otpRetrofit;
    }

    private RetrofitSMSService createRetrofitSMSService() {
        if (retrofitSMSService == null) {
            retrofitSMSService = standardRetrofit.create(RetrofitSMSService.class);
        }
        return retrofitSMSService;
    }

    /**
     * Returns a service to send transactional SMS
     */
    public SMSService createSMSService() {
        if (smsService == null) {
            smsService = new SMSServiceImpl(createRetrofitSMSService());
        }
        return smsService;
    }

    public RetrofitQueryService createRetrofitQueryService() {
        if (retrofitQueryService == null) {
            retrofitQueryService = standardRetrofit.create(RetrofitQueryService.class);
        }
        return retrofitQueryService;
    }

    /**
     * Returns a service to issue account queries
     */
    public QueryService createQueryService() {
        if (queryService == null) {
            queryService = new QueryServiceImpl(createRetrofitQueryService());
        }
        return queryService;
    }

    private RetrofitOTPService createRetrofitOTPService() {
        if (retrofitOTPService == null) {
            retrofitOTPService = otpRetrofit.create(RetrofitOTPService.class);
        }
        return retrofitOTPService;
    }

    /**
     * Returns a service to perform OTP orders and queries
     */
    public OTPService createOTPService() {
        if (otpService == null) {
            otpService = new OTPServiceImpl(createRetrofitOTPService());
        }
        return otpService;
    }

    /**
     * Builds (if this is the first time) or returns the current {@link ServiceFactory} object
     * addressing the production environment.
     * @return The generated instance
     */
    public static ServiceFactory newInstance(String user, String password) {
        return newInstance(user, password, null);
    }

    /**
     * Builds (if this is the first time) or returns the current {@link ServiceFactory} object
     * addressing the customEnv environment.
     * @return The generated instance
     */
    public static ServiceFactory newInstance(String user, String password, String customEnv) {
        // Returns the existing factory even if different credentials or env are passed.
        if (factory != null) {
            return factory;
        }

        // Fails fast with a clear message if a required library is missing at runtime.
        checkRuntime();

        // One interceptor instance is shared by both clients, so they use the same credentials.
        Interceptor authenticationInterceptor = new AuthenticationInterceptor(user, password);
        OkHttpClient.Builder standardHttpClient =  new OkHttpClient.Builder();
        standardHttpClient.addInterceptor(authenticationInterceptor);

        OkHttpClient.Builder otpHttpClient = new OkHttpClient.Builder();
        otpHttpClient.addInterceptor(authenticationInterceptor);

        // Only the OTP client gets the env parameter; SMS and query requests never carry it.
        if (customEnv != null && customEnv.length() > 0) {
            otpHttpClient.addInterceptor(new EnvInterceptor(customEnv));
        }

        // Logging is added last, so it sees the request after auth and env changes, including
        // credentials.
        if (DEBUG) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            standardHttpClient.addInterceptor(logging);
            otpHttpClient.addInterceptor(logging);
        }

        SimpleXmlConverterFactory simpleXmlConverterFactory = SimpleXmlConverterFactory
                .create(SimpleXmlSerializerFactory.getSerializerInstance());

        Retrofit standardRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.evtalio.com/")
                .addConverterFactory(simpleXmlConverterFactory)
                .client(standardHttpClient.build())
                .build();

        // OTP responses are plain text, so this client uses the boolean string converter instead
        // of XML.
        Retrofit otpRetrofit = new Retrofit.Builder()
                .baseUrl("https://api.evtalio.com/")
                .addConverterFactory(StringToBooleanResponseBodyConverterFactory.getInstance())
                .client(otpHttpClient.build())
                .build();

        factory = new ServiceFactory(standardRetrofit, otpRetrofit);
        return factory;
    }

    /**
     * The map pairs a dependency name with a class it must provide; order of checks is not fixed.
     */
    private static void checkRuntime() {
        Map<String, String> dependencies = new HashMap<>();
        dependencies.put("com.squareup.retrofit2:converter-simplexml", "org.simpleframework.xml.Serializer");
        dependencies.put("com.squareup.retrofit2:retrofit", "retrofit2.Retrofit");
        dependencies.put("com.squareup.okhttp3:logging-interceptor", "okhttp3.logging.HttpLoggingInterceptor");

        for (Map.Entry<String, String> entry : dependencies.entrySet()) {
            try {
                Class.forName(entry.getValue());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Dependency " + entry.getKey() + " not met.");
            }
        }
    }

    /**
     * Resets some internal state.
     */
    public void clear() {
        // Only the static reference and this instance's fields are reset; services already handed
        // out keep working with their old clients.
        factory = null;
        standardRetrofit = null;
        otpRetrofit = null;
        retrofitQueryService = null;
        retrofitSMSService = null;
        retrofitOTPService = null;
        queryService = null;
        smsService = null;
        otpService = null;
    }

    static class SimpleXmlSerializerFactory {
        static Serializer instance;
        private SimpleXmlSerializerFactory() {
        }

        /**
         * Returns the instance of the SimpleXml {@link Serializer} with any required configuration.
         */
        public static Serializer getSerializerInstance() {
            // Lazily built and not synchronized, so concurrent first calls may each build a
            // serializer.
            if (instance == null) {
                Registry registry = new Registry();
                Strategy strategy = new RegistryStrategy(registry);
                Format format = new Format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                Persister persister = new Persister(strategy, format);

                try {
                    // Binding errors are turned into an unchecked exception since the serializer
                    // is unusable without these converters.
                    registry.bind(Boolean.class, SimpleXmlSerializerFactory.BooleanConverter.class);
                    registry.bind(Date.class, SimpleXmlSerializerFactory.DateConverter.class);
                    registry.bind(SMSData.AckLevel.class, SimpleXmlSerializerFactory.AckLevelConverter.class);
                } catch (Exception ex) {
                    throw new RuntimeException("A fatal error occurred while configuring " +
                            "the SimpleXML serializer", ex);
                }

                instance = persister;
            }

            return instance;
        }

        public static class AckLevelConverter implements org.simpleframework.xml.convert.Converter<SMSData.AckLevel> {
            @Override
            public SMSData.AckLevel read(InputNode node) throws Exception {
                String value = node.getValue();
                for (SMSData.AckLevel level : SMSData.AckLevel.values()) {
                    // Unknown or missing values give null instead of an error.
                    if (level.getValue().equals(value)) {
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
                String value = node.getValue();
                // A missing value reads as false; a non-numeric one throws NumberFormatException,
                // and any number other than 1 is false.
                if (value != null) {
                    int intValue = Integer.parseInt(value);
                    return intValue == 1;
                }
                return false;
            }

            @Override
            public void write(OutputNode node, Boolean value) throws Exception {
                // false values are left out of the output
                if (value) {
                    // True is written as "1"; false removes the node so the element is omitted.
                    node.setValue("1");
                } else {
                    node.remove();
                }
            }
        }

        public static class DateConverter implements org.simpleframework.xml.convert.Converter<Date> {

            /**
             * A single shared SimpleDateFormat, which is not thread-safe; dates are written and
             * read in GMT, for example "2020-01-02 03:04:05".
             */
            private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            static {
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            @Override
            public Date read(InputNode node)
                    throws Exception {
                String value = node.getValue();
                if (value != null) {
                    return sdf.parse(value);
                }
                return null;
            }

            @Override
            public void write(OutputNode node, Date value)
                    throws Exception {
                node.setValue(sdf.format(value));
            }
        }
    }

    /**
     * Converter that reads a boolean (or a void method) response: true when the content is "1" or "true",
     * null when it is empty.
     */
    static class StringToBooleanResponseBodyConverterFactory extends Converter.Factory {

        private static StringToBooleanResponseBodyConverterFactory instance;

        private StringToBooleanResponseBodyConverterFactory() {}

        public static StringToBooleanResponseBodyConverterFactory getInstance() {
            if (instance == null) {
                instance = new StringToBooleanResponseBodyConverterFactory();
            }
            return instance;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Void endpoints are handled too, so an empty or text body on them still parses.
            if (type == Boolean.class || type == Void.class) {
                return StringToBooleanResponseBodyConverter.INSTANCE;
            }
            return null; // null marks that we can not handle this type
        }

        static final class StringToBooleanResponseBodyConverter implements Converter<ResponseBody, Boolean> {
            static final StringToBooleanResponseBodyConverter INSTANCE = new StringToBooleanResponseBodyConverter();

            private StringToBooleanResponseBodyConverter() {}

            @Override
            public Boolean convert(ResponseBody value) throws IOException {
                String s = value.string();
                // An empty body gives null, not false.
                if (s == null || s.equals("")) {
                    return null;
                }
                // Only an exact "1" or "true" is true; for example "TRUE" or " 1" give false.
                return (s.equals("1") || s.equals("true"));
            }
        }
    }
}
