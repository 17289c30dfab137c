/*
 * Base for readers of Instagram media: it holds the access token and the record limit and turns
 * one MediaFeedData item into a flat Record. A subclass such as InstagramLocationMediaReader
 * builds its Instagram client from getToken, fetches media, passes each item to toRecord and
 * compares its own count against getMaxResults. toRecord copies plain values directly. It flattens
 * comments, likes and tagged users into lists of strings, and it sets fields to null for a missing
 * caption, location or video.
 */
package com.mirotro.datapipeline.instagram;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jinstagram.auth.model.Token;
import org.jinstagram.entity.comments.CommentData;
import org.jinstagram.entity.common.Caption;
import org.jinstagram.entity.common.Location;
import org.jinstagram.entity.common.User;
import org.jinstagram.entity.common.UsersInPhoto;
import org.jinstagram.entity.common.Videos;
import org.jinstagram.entity.users.feed.MediaFeedData;

public abstract class InstagramMediaReader extends DataReader {
    private String clientId;
    private String clientSecret;
    private final Token token;
    /**
     * Never negative: the constructor stores 0 for any value that is not above 0, so -5 becomes 0.
     */
    private final int maxResults;

    public InstagramMediaReader(String clientId, String clientSecret, int maxResults) {
        if (maxResults > 0) {
            this.maxResults = maxResults;
        } else {
            this.maxResults = 0;
        }

        this.token = new Token(clientId, clientSecret);
    }

    public int getMaxResults() {
        return this.maxResults;
    }

    public Token getToken() {
        return this.token;
    }

    protected Record toRecord(MediaFeedData feedData) {
        // Each field below is set on every call, with null for parts that are absent, so all
        // records share one set of field names.
        Record record = new Record();
        record.setField("CreatedTime", feedData.getCreatedTime());
        record.setField("Id", feedData.getId());
        record.setField("ImageFilter", feedData.getImageFilter());
        record.setField("Link", feedData.getLink());
        record.setField("Tags", feedData.getTags());
        record.setField("Type", feedData.getType());
        Caption caption = feedData.getCaption();
        // Without a caption the caption and From fields are still set, to null, rather than left out.
        record.setField("CaptionId", caption == null ? null : caption.getId());
        record.setField("CaptionCreatedTime", caption == null ? null : caption.getCreatedTime());
        record.setField("CaptionText", caption == null ? null : caption.getText());
        // These From fields take the author of the caption, while the User fields further down
        // hold the owner of the media.
        record.setField("FromFullname", caption == null ? null : caption.getFrom().getFullName());
        record.setField("FromId", caption == null ? null : caption.getFrom().getId());
        record.setField("FromProfilePicture", caption == null ? null : caption.getFrom().getProfilePicture());
        record.setField("FromUsername", caption == null ? null : caption.getFrom().getUsername());
        // CommentCount comes from the count the feed reports, while Comments is built from the
        // comment entries the item carries; a null entry list gives an empty Comments list.
        record.setField("CommentCount", feedData.getComments().getCount());
        List<CommentData> comments = feedData.getComments().getComments();
        List<String> commentTexts = new ArrayList<>();
        if (comments != null) {
            Iterator<CommentData> iterator = comments.iterator();

            while(iterator.hasNext()) {
                CommentData commentData = iterator.next();
                commentTexts.add(commentData.getText());
            }
        }

        record.setField("Comments", commentTexts);
        record.setField("StandardResolutionImageUrl", feedData.getImages().getStandardResolution().getImageUrl());
        record.setField("LowResolutionImageUrl", feedData.getImages().getLowResolution().getImageUrl());
        record.setField("ThumbnailImageUrl", feedData.getImages().getThumbnail().getImageUrl());
        record.setField("LikesCount", feedData.getLikes().getCount());
        // Likers are reduced to usernames by userNames.
        record.setField("LikesUserNames", userNames(feedData.getLikes().getLikesUserList()));
        Location location = feedData.getLocation();
        // Likewise the location fields are null for media posted without a location.
        record.setField("LocationId", location == null ? null : location.getId());
        record.setField("LocationLatitude", location == null ? null : location.getLatitude());
        record.setField("LocationLongitude", location == null ? null : location.getLongitude());
        record.setField("LocationName", location == null ? null : location.getName());
        // The User fields describe the owner of the media.
        record.setField("UserBio", feedData.getUser().getBio());
        record.setField("UserFullname", feedData.getUser().getFullName());
        record.setField("UserId", feedData.getUser().getId());
        record.setField("UserProfilePictureUrl", feedData.getUser().getProfilePictureUrl());
        record.setField("Username", feedData.getUser().getUserName());
        record.setField("UserWebsiteUrl", feedData.getUser().getWebsiteUrl());
        // Tagged users become a list of usernames, which is empty when there are none.
        record.setField("UsersInPhoto", usersInPhotoNames(feedData.getUsersInPhotoList()));
        Videos videos = feedData.getVideos();
        // Both video URLs are null whenever getVideos returns null.
        record.setField("LowResolutionVideoUrl", videos == null ? null : videos.getLowResolution().getUrl());
        record.setField("StandardResolutionVideoUrl", videos == null ? null : videos.getStandardResolution().getUrl());
        return record;
    }

    /**
     * Maps each tagged user to the username of the user it holds, in list order; a null input
     * gives an empty list, never null.
     */
    private static List<String> usersInPhotoNames(List<UsersInPhoto> usersInPhotoList) {
        List<String> names = new ArrayList<>();
        if (usersInPhotoList != null) {
            Iterator<UsersInPhoto> iterator = usersInPhotoList.iterator();

            while(iterator.hasNext()) {
                UsersInPhoto userInPhoto = iterator.next();
                names.add(userInPhoto.getUser().getUserName());
            }
        }

        return names;
    }

    /**
     * Maps comment entries to their texts, in order; a null input gives an empty list. toRecord
     * builds the same list inline.
     */
    private static List<String> commentTexts(List<CommentData> comments) {
        List<String> texts = new ArrayList<>();
        if (comments != null) {
            Iterator<CommentData> iterator = comments.iterator();

            while(iterator.hasNext()) {
                CommentData comment = iterator.next();
                texts.add(comment.getText());
            }
        }

        return texts;
    }

    /**
     * Maps each liking user to their username, in list order; a null input gives an empty list,
     * never null.
     */
    private static List<String> userNames(List<User> likesUserList) {
        List<String> names = new ArrayList<>();
        if (likesUserList != null) {
            Iterator<User> iterator = likesUserList.iterator();

            while(iterator.hasNext()) {
                User user = iterator.next();
                names.add(user.getUserName());
            }
        }

        return names;
    }
}
