/*
 * Mutable holder for an access token, its expiry and a type, printable as one line.
 */
package zme.api.oauth;

public class ZME_AccessTokenData {

    public String accessToken = "";

    /**
     * Set as response lifetime plus current Unix seconds; stays 0 when no expiry is returned.
     */
    public int expiresTime = 0;

    public int type = 0;

    @Override
    public String toString() {
        return "accessToken:" + accessToken + "-expiresTime:" + expiresTime + "-type=" + type;
    }
}
