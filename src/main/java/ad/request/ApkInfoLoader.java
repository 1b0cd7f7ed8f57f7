/*
 * Looks up app details for a package name through the "AdMaterial" API client and unwraps the
 * details from the response wrapper.
 */
package ad.request;

import app.api.ApiClient;
import app.api.ResultHolder;
import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.ApkInfoWrapper;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import network.ResponseType;

public class ApkInfoLoader {
    /**
     * 获取APP信息
     */
    public Observable<ApkInfoDetails> fetchApkInfo(String packageName) {
        ApiClient apiClient = ApiClientRegistry.getInstance().getClient("AdMaterial");
        // The empty anonymous subclass keeps the generic type ResultHolder<ApkInfoWrapper> in its
        // superclass signature, where it can be read at runtime.
        return apiClient.getAsync(new ResponseType<ResultHolder<ApkInfoWrapper>>() {
        }, packageName)
                .map(new Function<ResultHolder<ApkInfoWrapper>, ApkInfoDetails>() {
                    @Override
                    public ApkInfoDetails apply(ResultHolder<ApkInfoWrapper> responseBodyResultHolder) {
                        // A missing wrapper value maps to null instead of reading details from it.
                        return responseBodyResultHolder.value == null ? null : responseBodyResultHolder.value.details;
                    }
                });
    }
}
