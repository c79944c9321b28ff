/*
 * On start, it builds the Retrofit API, then the service adapter on top of it, then the two
 * controllers that share that adapter. It keeps all of these, and itself, reachable through
 * getAppInstance. Each call's base URL comes from RESTServerPrefs, and each failed call becomes a
 * ServerException.
 */
package com.fentazo.auctions.util;

import android.app.Application;

import com.fentazo.auctions.controller.LotController;
import com.fentazo.auctions.controller.UserController;
import com.fentazo.auctions.svc.AuctionsApiServiceAdapter;
import com.fentazo.auctions.svc.AuctionsRetrofitApi;
import com.fentazo.auctions.svc.err.ServerException;
import com.fentazo.auctions.svc.node.GenericServerResponse;

import okhttp3.OkHttpClient;
import retrofit.Endpoint;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Creates the server clients and the controllers that the screens share.
 */
public class BaseApplication extends Application {
    private static BaseApplication sInstance;

    private AuctionsRetrofitApi mAuctionsRetrofitApi;
    private AuctionsApiServiceAdapter mApiServiceAdapter;
    private LotController mLotController;
    private UserController mUserController;

    public static BaseApplication getAppInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything is built, because the endpoint reaches RESTServerPrefs, which
        // reaches the app through this instance; before onCreate it is null.
        sInstance = this;
        mAuctionsRetrofitApi = new RestAdapter.Builder()
                .setEndpoint(new Endpoint() {
                    // Read at each call, so that a changed server setting takes effect at once.
                    @Override
                    public String getUrl() {
                        return RESTServerPrefs.getInstance().getServerURL();
                    }

                    @Override
                    public String getName() {
                        return "auctions";
                    }
                })
                .setErrorHandler(new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        // Only an HTTP failure carries a server body to read; network and
                        // conversion failures fall through to the RetrofitError's own message.
                        GenericServerResponse body = null;
                        if (cause.getKind() == RetrofitError.Kind.HTTP) {
                            body = (GenericServerResponse) cause.getBodyAs(GenericServerResponse.class);
                        }
                        // An HTTP error whose JSON body sets error gives that text; a refused
                        // connection, or a body without error, gives the RetrofitError message.
                        ServerException e = ServerException.createInstance(
                                body != null && body.hasError() ? body.getError() : cause.getMessage());
                        // Keeps the original RetrofitError reachable through getCause.
                        e.initCause(cause);
                        return e;
                    }
                })
                .build()
                .create(AuctionsRetrofitApi.class);
        // The adapter gets its own OkHttpClient along with the Retrofit API, and it must exist
        // before the controllers, since both of them take it.
        mApiServiceAdapter = new AuctionsApiServiceAdapter(new OkHttpClient(), mAuctionsRetrofitApi);
        mLotController = new LotController(mApiServiceAdapter);
        mUserController = new UserController(mApiServiceAdapter);
    }

    public AuctionsRetrofitApi getAuctionsRetrofitApi() {
        return mAuctionsRetrofitApi;
    }

    public AuctionsApiServiceAdapter getApiServiceAdapter() {
        return mApiServiceAdapter;
    }

    public LotController getLotController() {
        return mLotController;
    }

    public UserController getUserController() {
        return mUserController;
    }
}
