package zme.api.feed;

public class ZME_FeedItem {

    protected int appId;
    protected int actId;
    protected int userIdFrom;
    /**
     * Receive user ID, if you want to push stream to owner, use userIdTo = 0
     */
    protected int userIdTo;
    /**
     * ID of feed stream
     */
    protected String objectId;
    protected String message = "";
    /**
     * Name attached to content
     */
    protected String attachName;
    /**
     * Link of attach content
     */
    protected String attachHref;
    /**
     * Comment for attach content
     */
    protected String attachCaption;
    /**
     * Description of attach content
     */
    protected String attachDescription;
    /**
     * Type of content
     */
    protected short mediaType;
    /**
     * Image href of content
     */
    protected String mediaImage;
    /**
     * URL of content
     */
    protected String mediaSource;
    /**
     * Link name
     */
    protected String actionLinkText;
    /**
     * Link URL
     */
    protected String actionLinkHref;
    /**
     * Timestamp of Feed Stream
     */
    protected long createdTime = 0;
    /**
     * Format of stream feed
     */
    protected short tplId;

    /**
     * Constructor of ZME_FeedItem object
     * 
     * @param userIdFrom     ID of user send request
     * @param userIdTo       ID of user receive request
     * @param actId          Type of content in Feed
     * @param templateId     Format of stream feed
     * @param objectId       ID of feed stream
     * @param attachName     Name attached to content
     * @param attachHref     Link of attach content
     * @param attachCaption  Comment for attach content
     * @param attachDescription Description of attach content
     * @param mediaType         Type of content
     * @param mediaImage        Image href of content
     * @param mediaSource       URL of content
     * @param actionLinkText    Link name
     * @param actionLinkHref    Link URL
     */
    public ZME_FeedItem(int userIdFrom, int userIdTo, int actId, short templateId, String objectId, String attachName,
            String attachHref, String attachCaption, String attachDescription, short mediaType, String mediaImage,
            String mediaSource, String actionLinkText, String actionLinkHref) {
        this.actId = actId;
        this.userIdFrom = userIdFrom;
        this.userIdTo = userIdTo;
        this.objectId = objectId;
        this.attachName = attachName;
        this.attachHref = attachHref;
        this.attachCaption = attachCaption;
        this.attachDescription = attachDescription;
        this.mediaType = mediaType;
        this.mediaImage = mediaImage;
        this.mediaSource = mediaSource;
        this.actionLinkText = actionLinkText;
        this.actionLinkHref = actionLinkHref;
        this.tplId = templateId;
    }
}
