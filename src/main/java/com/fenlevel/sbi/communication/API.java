/*
 * Builds one Retrofit client for the server and keeps it until Globals.BASE_URL no longer matches
 * the address it was built with. It also holds the single Gson used for request bodies, responses
 * and error bodies. Service declares the endpoints: a form-encoded sign-in, JSON posts that answer
 * plain text, and lists that are mostly fetched per shopping id. Callers enqueue calls on the
 * object from getApi(). parseError turns any failed response into an Error whose message is never
 * null.
 */
package com.fenlevel.sbi.communication;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.fenlevel.sbi.extras.Globals;
import com.fenlevel.sbi.extras.SyncFail;
import com.fenlevel.sbi.models.CategoriaLoja;
import com.fenlevel.sbi.models.Category;
import com.fenlevel.sbi.models.Grupo;
import com.fenlevel.sbi.models.Local;
import com.fenlevel.sbi.models.Loja;
import com.fenlevel.sbi.models.Piso;
import com.fenlevel.sbi.models.Recomendacao;
import com.fenlevel.sbi.models.Revistoria;
import com.fenlevel.sbi.models.Setor;
import com.fenlevel.sbi.models.Shopping;
import com.fenlevel.sbi.models.ShoppingItem;
import com.fenlevel.sbi.models.ShoppingOcorrencia;
import com.fenlevel.sbi.models.ShoppingRonda;
import com.fenlevel.sbi.models.Status;
import com.fenlevel.sbi.models.TipoVistoria;
import com.fenlevel.sbi.models.Usuario;
import com.fenlevel.sbi.models.Vistoria;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.concurrent.Executor;

import okio.BufferedSource;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The SBI server's REST calls. Dates travel as DATE_FORMAT text; the base address is the setting
 * kept in Globals.BASE_URL, read again whenever it changes. Callbacks run on the main thread, as
 * Retrofit does on a device.
 */
public class API {

    /**
     * The pattern uses a 24-hour clock with seconds and carries no time zone, so both sides must
     * read it in the same zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The models' cached bitmaps are left out: photos travel as Base64 text or paths.
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .setExclusionStrategies(new ExclusionStrategy() {
                // No field is skipped by its name or attributes; only whole fields of type Bitmap
                // are dropped, through shouldSkipClass.
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return false;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // This is an exact class match, and it drops Bitmap fields when serializing
                    // and when parsing.
                    return clazz == Bitmap.class;
                }
            })
            .create();

    /**
     * Built lazily on the first getApi() call; serviceUrl keeps the address the client was built
     * with, so a changed setting can be detected.
     */
    private static Service service;
    private static String serviceUrl;

    /**
     * Synchronized so that two threads seeing a changed address cannot both build a client and
     * overwrite each other's fields.
     */
    public static synchronized Service getApi() {
        // equals is called on Globals.BASE_URL, so the setting must be filled before the first
        // call, or this throws NullPointerException.
        if (service == null || !Globals.BASE_URL.equals(serviceUrl)) {
            serviceUrl = Globals.BASE_URL;
            // Retrofit rejects a base URL whose path does not end in "/", so a setting without the
            // trailing slash gets one appended. The scalars converter is added before Gson so that
            // Call<String> bodies stay raw text; the Gson converter accepts any type and would
            // otherwise claim String too.
            service = new Retrofit.Builder()
                    .baseUrl(serviceUrl.endsWith("/") ? serviceUrl : serviceUrl + "/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(GSON))
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Every callback is posted to the main looper, so onResponse and
                            // onFailure may touch views directly.
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .build()
                    .create(Service.class);
        }

        return service;
    }

    /**
     * Reads {"message": "..."} from a failed response. The body is peeked, not consumed, so the
     * same response can be parsed again.
     */
    public static Error parseError(Response<?> response) {
        Error error = null;

        try {
            // On a response with no error body, errorBody() is null and the resulting
            // NullPointerException is caught below, leading to the fallback message.
            BufferedSource source = response.errorBody().source();
            // Loads the whole body into the source's buffer; reading a clone of that buffer leaves
            // the original bytes in place.
            source.request(Long.MAX_VALUE);
            // A body that is not JSON throws and is ignored; JSON without "message" leaves message
            // null. Both cases fall through to the check below.
            error = GSON.fromJson(source.buffer().clone().readUtf8(), Error.class);
        } catch (Exception ignored) {
        }

        if (error == null || error.message == null) {
            error = new Error();
            // For example, a 500 answer with an HTML body gives "Erro 500 no servidor.".
            error.message = "Erro " + response.code() + " no servidor.";
        }

        return error;
    }

    /**
     * Gson fills message by reflection, which is why the field needs no setter.
     */
    public static class Error {
        String message;

        public String message() {
            return message;
        }
    }

    /**
     * What the sign-in answers: the user and the shopping it works in.
     */
    public static class Login {
        public Usuario usuario;
        public Shopping shopping;
    }

    /**
     * Retrofit.create implements this interface; every method returns an unstarted Call that the
     * caller executes or enqueues.
     */
    public interface Service {
        @FormUrlEncoded
        @POST("login")
        Call<Login> login(@Field("email") String email, @Field("password") String password);

        /**
         * Like every Call<String> here, the answer comes back as raw text through the scalars
         * converter, not as parsed JSON.
         */
        @POST("vistoria")
        Call<String> vistoria(@Body Vistoria vistoria);

        @POST("revistoria")
        Call<String> revistoria(@Body Loja loja);

        @POST("ronda")
        Call<String> ronda(@Body ShoppingRonda ronda);

        @POST("syncFail")
        Call<String> syncFail(@Body SyncFail syncFail);

        @GET("statuses")
        Call<List<Status>> statuses();

        @GET("tipos")
        Call<List<TipoVistoria>> tipos();

        @GET("categoriaLojas")
        Call<List<CategoriaLoja>> categoriaLojas();

        @GET("categories")
        Call<List<Category>> categories();

        @GET("grupos")
        Call<List<Grupo>> grupos();

        /**
         * The shopping id replaces {shopping} in the path; Retrofit refuses a null path value, so
         * the id must be set.
         */
        @GET("users/{shopping}")
        Call<List<Usuario>> users(@Path("shopping") Long shopping);

        @GET("locais/{shopping}")
        Call<List<Local>> locais(@Path("shopping") Long shopping);

        @GET("pisos/{shopping}")
        Call<List<Piso>> pisos(@Path("shopping") Long shopping);

        @GET("setores/{shopping}")
        Call<List<Setor>> setores(@Path("shopping") Long shopping);

        @GET("lojas/{shopping}")
        Call<List<Loja>> lojas(@Path("shopping") Long shopping);

        @GET("shoppingItens/{shopping}")
        Call<List<ShoppingItem>> shoppingItens(@Path("shopping") Long shopping);

        @GET("shoppingOcorrencias/{shopping}")
        Call<List<ShoppingOcorrencia>> shoppingOcorrencias(@Path("shopping") Long shopping);

        @GET("recomendacoes/{shopping}")
        Call<List<Recomendacao>> recomendacoes(@Path("shopping") Long shopping);

        /**
         * page is sent as a path segment, so the server pages the results and the caller requests
         * each page in turn.
         */
        @GET("revistorias/{shopping}/{page}")
        Call<List<Revistoria>> revistorias(@Path("shopping") Long shopping, @Path("page") int page);

        /**
         * The Gson converter parses the server's answer as a bare JSON number.
         */
        @GET("version")
        Call<Integer> checkVersion();

        @GET("apk")
        Call<String> apk();
    }
}
