/*
 * A source that never emits an item, an error or completion; subscribers simply wait.
 */
package app.api;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * 一个什么都不做的数据源。
 */
class NoOpSource implements ObservableOnSubscribe<Object> {
    @Override
    public void subscribe(ObservableEmitter<Object> emitter) {
    }
}
