/*
 * Captures a full generic type through an anonymous subclass. The constructor reads the subclass's
 * type argument and throws ClassCastException when the direct superclass is raw.
 */
package network;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures T from an anonymous subclass, such as new ResponseType&lt;ResultHolder&lt;X&gt;&gt;(){}.
 */
public abstract class ResponseType<T> {

    private final Type type;

    protected ResponseType() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
