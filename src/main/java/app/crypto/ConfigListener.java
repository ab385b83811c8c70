/*
 * Callback interface with five notifications: empty, key/int entry, config key, whole config,
 * text.
 */
package app.crypto;

public interface ConfigListener {
    void onEmpty();
    void onEntry(String key, int value);
    void onConfigKey(BaseConfig.Key key);
    void onConfig(BaseConfig config);
    void onText(String text);
}
