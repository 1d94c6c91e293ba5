/*
 * Builds MD5 signature keys for feed items and checks feed ids against MD5 validation keys, both
 * derived from the application keys held by ZME_Base. generateSignatureKey first runs
 * checkValidValue, which throws on the first bad user id or over-long text field, then hashes a
 * colon-joined string of the secret key and fourteen item fields. validateFeedId hashes the api
 * key, secret key and feed id and compares the result with the caller's key using
 * MessageDigest.isEqual. Both methods rely on the private md5 helper, which yields 32 lowercase
 * hex characters.
 */
package zme.api.feed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import zme.api.core.ZME_Base;
import zme.api.core.ZME_Config;
import zme.api.exception.ZingMeApiException;

/**
 * Generates signature keys for feed items and validates feed ids
 */
public class ZME_Feed extends ZME_Base {

    /**
     * Maximum lengths in chars enforced by checkValidValue; they are static and not final, so
     * changing one affects every instance.
     */
    static int MAXLEN_ATTACHNAME = 80;
    static int MAXLEN_ATTACHHREF = 150;
    static int MAXLEN_ATTACHCAPTION = 30;
    static int MAXLEN_ATTACHDESCRIPTION = 200;
    static int MAXLEN_MEDIAIMAGE = 150;
    static int MAXLEN_MEDIASOURCE = 150;
    static int MAXLEN_ACTIONLINKTEXT = 20;
    static int MAXLEN_ACTIONLINKHREF = 150;
    private static Logger log = Logger.getLogger(ZME_Feed.class);

    public ZME_Feed(ZME_Config config) {
        super(config);
    }

    /**
     * Generate key signature from your constructed feedItem 
     * @param feedItem
     * @return A signature which is string format
     * @throws ZingMeApiException
     */
    public String generateSignatureKey(ZME_FeedItem feedItem) throws ZingMeApiException {
        if (feedItem == null) {
            throw new ZingMeApiException("feedItem null");
        }
        checkValidValue(feedItem);

        // Field order and separators are part of the hashed input, so changing either changes
        // every signature; the short and int fields print as decimals, and a null objectId, which
        // is never length-checked, prints as the text null.
        String signatureKey = String.format(
                "%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s",
                this.secretKey, feedItem.userIdFrom, feedItem.userIdTo,
                feedItem.actId, feedItem.tplId, feedItem.objectId, feedItem.attachName, feedItem.attachHref,
                feedItem.attachCaption, feedItem.attachDescription, feedItem.mediaType, feedItem.mediaImage,
                feedItem.mediaSource, feedItem.actionLinkText,
                feedItem.actionLinkHref);
        // If no MD5 provider is available, the caller gets an empty string rather than an
        // exception.
        try {
            return this.md5(signatureKey);
        } catch (NoSuchAlgorithmException ex) {
            log.error("No such algorithm supported!", ex);
            return "";
        }
    }

    /**
     * Check and validate the feed_id is sent from client with your key 
     * @param feedId Id of feed stream
     * @param validateKey A key is generated from server
     * @return Return feed_id if success, 0 if validation fail, -1 if feedId is not positive, -2 if hashing fails
     */
    public long validateFeedId(long feedId, String validateKey) {
        if (feedId <= 0) {
            return -1;
        }
        // For apiKey k, secretKey s and feedId 42, the hashed text is k_s_42.
        String key = this.apiKey + '_' + this.secretKey + '_' + feedId;
        try {
            key = this.md5(key);
        } catch (Exception ex) {
            return -2;
        }
        // md5 returns lowercase hex, so a key that differs only in letter case fails and yields 0;
        // keys of a different length also fail.
        if (validateKey != null && MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                validateKey.getBytes(StandardCharsets.UTF_8))) {
            return feedId;
        }
        return 0;
    }

    /*
     * ---------------------------------------------------------------------
     * ---------------------------- PRIVATE FUNCTIONS ----------------------
     * ---------------------------------------------------------------------
     */
    private void checkValidValue(ZME_FeedItem feedItem) throws ZingMeApiException {
        if (feedItem.userIdFrom <= 0) {
            throwFeedDialogException("userIdFrom <= 0 : invalid");
        }
        if (feedItem.userIdTo < 0) {
            throwFeedDialogException("userIdTo < 0 : invalid");
        }
        // Lengths count UTF-16 chars, and the first field over its limit throws; for example, an
        // 81-char attachName gives attachName exceed max length 80, and a null field reached here
        // raises NullPointerException instead.
        if (feedItem.attachName.length() > ZME_Feed.MAXLEN_ATTACHNAME) {
            throwFeedDialogException("attachName exceed max length " + ZME_Feed.MAXLEN_ATTACHNAME);
        } else if (feedItem.attachHref.length() > ZME_Feed.MAXLEN_ATTACHHREF) {
            throwFeedDialogException("attachHref exceed max length " + ZME_Feed.MAXLEN_ATTACHHREF);
        } else if (feedItem.attachCaption.length() > ZME_Feed.MAXLEN_ATTACHCAPTION) {
            throwFeedDialogException("attachCaption exceed max length " + ZME_Feed.MAXLEN_ATTACHCAPTION);
        } else if (feedItem.attachDescription.length() > ZME_Feed.MAXLEN_ATTACHDESCRIPTION) {
            throwFeedDialogException("attachDescription exceed max length " + ZME_Feed.MAXLEN_ATTACHDESCRIPTION);
        } else if (feedItem.mediaImage.length() > ZME_Feed.MAXLEN_MEDIAIMAGE) {
            throwFeedDialogException("mediaImage exceed max length " + ZME_Feed.MAXLEN_MEDIAIMAGE);
        } else if (feedItem.mediaSource.length() > ZME_Feed.MAXLEN_MEDIASOURCE) {
            throwFeedDialogException("mediaSource exceed max length " + ZME_Feed.MAXLEN_MEDIASOURCE);
        } else if (feedItem.actionLinkText.length() > ZME_Feed.MAXLEN_ACTIONLINKTEXT) {
            throwFeedDialogException("actionLinkText exceed max length " + ZME_Feed.MAXLEN_ACTIONLINKTEXT);
        } else if (feedItem.actionLinkHref.length() > ZME_Feed.MAXLEN_ACTIONLINKHREF) {
            throwFeedDialogException("actionLinkHref exceed max length " + ZME_Feed.MAXLEN_ACTIONLINKHREF);
        }
    }

    private void throwFeedDialogException(String msg_error) throws ZingMeApiException {
        // Uses the message-only constructor, so the exception's code and type are null.
        throw new ZingMeApiException(msg_error);
    }

    private String md5(String input) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(input.getBytes(StandardCharsets.UTF_8));
        byte[] byteData = md5.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which pads
            // small bytes: 0x0a becomes 266, then 10a, then 0a, and 0xff becomes 511, then 1ff,
            // then ff.
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
