package app.cache;

/**
 * String key-value cache. Each implementation decides where values live and what a miss returns.
 */
public interface CacheStore {

    /**
     * 删除
     *
     * @param key 字段的键
     */
    public void remove(String key);

    /**
     * 新增
     *
     * @param key   字段的键
     * @param value 字段的值
     */
    public void put(String key, String value);

    /**
     * 读取
     *
     * @param key 字段的键
     * @return 字段的值
     */
    public String get(String key);

}
