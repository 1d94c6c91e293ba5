/*
 * Checks ZME_Feed against Commons Codec md5Hex. generateSignatureKey must hash the app secret and
 * the item's fields, joined by colons in constructor order, and must refuse bad items.
 * validateFeedId must return the feed id when the key is the md5 of apiKey_secret_feedId, 0 when
 * it is not, and -1 for id 0.
 */
package zme.api.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import zme.api.core.ZME_Config;
import zme.api.core.ZME_Environment;
import zme.api.exception.ZingMeApiException;

class ZME_FeedTest {

    private final ZME_Feed feed = new ZME_Feed(new ZME_Config("app", "key", "secret", ZME_Environment.PRODUCTION));

    private static ZME_FeedItem item(int userIdFrom, String attachName) {
        return new ZME_FeedItem(userIdFrom, 0, 1, (short) 3, "obj", attachName, "href", "caption", "desc", (short) 1,
                "img", "src", "link", "linkhref");
    }

    @Test
    void signatureIsMd5OfSecretAndItemFieldsJoinedByColons() throws ZingMeApiException {
        String expected = DigestUtils.md5Hex("secret:7:0:1:3:obj:name:href:caption:desc:1:img:src:link:linkhref");
        assertEquals(expected, feed.generateSignatureKey(item(7, "name")));
    }

    @Test
    void signatureRefusesMissingOrInvalidItems() {
        assertThrows(ZingMeApiException.class, () -> feed.generateSignatureKey(null));
        assertEquals("userIdFrom <= 0 : invalid",
                assertThrows(ZingMeApiException.class, () -> feed.generateSignatureKey(item(0, "name"))).getErrorMessage());
        // An attachName of 81 characters is refused, while the 4-character name used above passes.
        assertThrows(ZingMeApiException.class, () -> feed.generateSignatureKey(item(7, "n".repeat(81))));
    }

    @Test
    void validateFeedIdChecksTheKeyOfApiKeySecretAndFeedId() {
        String key = DigestUtils.md5Hex("key_secret_4584475422");
        assertEquals(4584475422L, feed.validateFeedId(4584475422L, key));
        // Changing the id by one means it no longer matches the key, which gives 0.
        assertEquals(0, feed.validateFeedId(4584475423L, key));
        assertEquals(-1, feed.validateFeedId(0, key));
    }
}
