package app.api;

import com.google.gson.Gson;
import com.prinevia.suremobilekey.module.SureApplication;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import app.device.PrefsHelper;
import net.SslContextHelper;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the key server at the address stored in the net config.
 */
public class ApiClient {

    private static ApiClient instance;

    private final ApiService apiService;

    /** the net config the client was built from */
    private final String baseUrl;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(SslContextHelper.getSocketFactory(), SslContextHelper.getTrustManager())
                .hostnameVerifier(new HostVerifier())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * (Re)builds the client from the stored net config; a malformed address throws
     * IllegalArgumentException.
     */
    public static synchronized void init() {
        instance = new ApiClient(PrefsHelper.getNetConfig(SureApplication.getContext()));
    }

    /**
     * The client for the stored net config, rebuilt when the address has changed since it was
     * built (NetConfigActivity saves a zero-trust address without calling init()).
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null || !instance.baseUrl.equals(PrefsHelper.getNetConfig(SureApplication.getContext()))) {
            init();
        }
        return instance;
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * The key server is addressed by IP with a certificate it makes itself, so its host name is
     * not checked against the certificate.
     */
    public static class HostVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
}
