/*
 * Wraps Transport's three API calls as Singles that run on the io scheduler and deliver on the
 * Android main thread. They are reached through one lazily created shared instance.
 */
package app.jalnetec.tunnellight.server

import app.jalnetec.tunnellight.entity.ServersContainer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

class RequestManager private constructor() {

    companion object {
        val instance: RequestManager by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = RequestManager()
    }

    /**
     * Each read builds a new Single, and no request is made until it is subscribed.
     */
    val serverPremium: Single<ServersContainer>? get() {
        return Transport.requestService.getServerPremium()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    val server: Single<ServersContainer>? get() {
        return Transport.requestService.getServer()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    val country: Single<ResponseBody>? get() {
        return Transport.requestService.getCountry()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
