/*
 * Value describing one entry of the channel list: a channel or an episode with id, display name,
 * optional logo, category, stream URL and list position, plus season, episode number, title,
 * thumbnail and plot. ChannelAdapter reads channelId to find and mark the selected item. It
 * chooses between title and channelName, and between thumbnailUrl and logoUrl, depending on the
 * look. equals, hashCode and toString cover all eleven fields, so two items with the same id but
 * any other difference are unequal.
 */
package app.channels;

import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;
import strings.StringBuilders;
import util.Hashing;

/** A single playable item of the channel list. */
public final class ChannelItem {
    public final String channelId;
    public final String channelName;
    @Nullable public final String logoUrl;

    /** Group / genre. */
    public final String category;
    /** Direct stream URL. */
    public final String streamUrl;
    public final int position;

    // ── Episode fields ───────────────────────────────────────────────────
    public final int season;
    /**
     * 0 or below means no episode; ChannelAdapter then shows no episode text.
     */
    public final int episodeNumber;
    @Nullable public final String title;
    @Nullable public final String thumbnailUrl;
    @Nullable public final String plot;

    /**
     * Parameter names differ from the fields: seriesSeason fills season, vodTitle fills title,
     * vodThumbnail fills thumbnailUrl, and vodPlot fills plot.
     */
    public ChannelItem(String id, String name, @Nullable String logoUrl, String category,
                       String streamUrl, int position,
                       int seriesSeason, int episodeNumber,
                       @Nullable String vodTitle, @Nullable String vodThumbnail,
                       @Nullable String vodPlot) {
        // id, name and category throw at once if null; all other references are stored as given,
        // null included.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(category, "category");
        this.channelId = id;
        this.channelName = name;
        this.logoUrl = logoUrl;
        this.category = category;
        this.streamUrl = streamUrl;
        this.position = position;
        this.season = seriesSeason;
        this.episodeNumber = episodeNumber;
        this.title = vodTitle;
        this.thumbnailUrl = vodThumbnail;
        this.plot = vodPlot;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChannelItem)) {
            return false;
        }
        ChannelItem other = (ChannelItem) o;
        // Intrinsics.areEqual treats two nulls as equal, so items whose nullable fields are both
        // null still compare equal.
        if (!Intrinsics.areEqual(channelId, other.channelId)) {
            return false;
        }
        if (!Intrinsics.areEqual(channelName, other.channelName)) {
            return false;
        }
        if (!Intrinsics.areEqual(logoUrl, other.logoUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(category, other.category)) {
            return false;
        }
        if (!Intrinsics.areEqual(streamUrl, other.streamUrl)) {
            return false;
        }
        if (position != other.position) {
            return false;
        }
        if (season != other.season) {
            return false;
        }
        if (episodeNumber != other.episodeNumber) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(thumbnailUrl, other.thumbnailUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(plot, other.plot)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Chains all eleven fields with multiplier 31, the same fields equals compares, so equal
        // items hash alike; the nullable fields shown inline add 0 when null.
        int result = Hashing.accumulate(channelName, channelId.hashCode() * 31, 31);
        result = (result + (logoUrl == null ? 0 : logoUrl.hashCode())) * 31;
        result = Hashing.accumulate(category, result, 31);
        result = Hashing.accumulate(streamUrl, result, 31);
        result = (Integer.hashCode(position) + result) * 31;
        result = (Integer.hashCode(season) + result) * 31;
        result = (Integer.hashCode(episodeNumber) + result) * 31;
        result = (result + (title == null ? 0 : title.hashCode())) * 31;
        result = (result + (thumbnailUrl == null ? 0 : thumbnailUrl.hashCode())) * 31;
        // The last field is added without a further multiply.
        return result + (plot != null ? plot.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return StringBuilders.appendAndBuild(new StringBuilder("ChannelItem(id=").append(channelId)
                .append(", name=").append(channelName).append(", logoUrl=").append(logoUrl)
                .append(", category=").append(category).append(", streamUrl=").append(streamUrl)
                .append(", position=").append(position).append(", season=").append(season)
                .append(", episodeNumber=").append(episodeNumber).append(", title=").append(title)
                .append(", thumbnailUrl=").append(thumbnailUrl).append(", plot="), plot, ")");
    }
}
