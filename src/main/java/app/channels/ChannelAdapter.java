/*
 * Feeds a RecyclerView from a list of ChannelItem values in one of two looks, chosen for the whole
 * list by showFeatured. One look is a card built in code with a Glide thumbnail, episode label,
 * title and plot; the other is a compact row inflated from a layout with number, logo and name.
 * getItemViewType picks the look, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder dispatches on the holder's class to fill it. The item whose channelId equals
 * selectedId is drawn as selected. Clicks on either look pass the bound item to onChannelClick,
 * and findPosition maps an id back to its index.
 */
package app.channels;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.velvino.app.R;
import kotlin.Unit;
import com.bumptech.glide.load.DecodeFormat;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import com.bumptech.glide.request.BaseRequestOptions;
import kotlin.text.StringsKt;
import util.Concat;
import util.IntText;

import java.util.ArrayList;

/**
 * Channel list adapter with two view types:
 *  - TYPE_FEATURED (1): rich horizontal card, used for every item when showFeatured is set.
 *  - 0: compact channel row inflated from a layout.
 *
 * Featured card layout:
 *  [thumb 128×72dp with play overlay] [episode label / bold title / small plot text]
 */
public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The value getItemViewType returns for every item when showFeatured is set;
     * onCreateViewHolder branches on it.
     */
    private static final int TYPE_FEATURED = 1;

    /**
     * Items are read by position on every bind, so changes to this list show only after the
     * adapter is notified.
     */
    @NonNull public final ArrayList<ChannelItem> channels;
    /**
     * Compared against each item's channelId to mark the selected item. ChannelItem rejects a null
     * id, so a null selectedId marks no item.
     */
    @Nullable public final String selectedId;
    @NonNull public final Function1<ChannelItem, Unit> onChannelClick;
    /**
     * True puts every position in the featured card; false puts every position in the compact row.
     */
    public final boolean showFeatured;
    /**
     * Shown on the selected card after its episode label, or alone when that card has no episode
     * number.
     */
    @NonNull public final String groupLabel;

    /**
     * Defaults to compact rows and an empty group label.
     */
    public ChannelAdapter(@NonNull ArrayList<ChannelItem> channels,
                   @Nullable String selectedId,
                   @NonNull Function1<ChannelItem, Unit> onChannelClick) {
        this(channels, selectedId, onChannelClick, false, "");
    }

    public ChannelAdapter(@NonNull ArrayList<ChannelItem> channels,
                   @Nullable String selectedId,
                   @NonNull Function1<ChannelItem, Unit> onChannelClick,
                   boolean showFeatured,
                   @NonNull String groupLabel) {
        // A null channels list throws here, at construction, rather than on the first
        // getItemCount.
        Intrinsics.checkNotNullParameter(channels, "channels");
        this.channels = channels;
        this.selectedId = selectedId;
        this.onChannelClick = onChannelClick;
        this.showFeatured = showFeatured;
        this.groupLabel = groupLabel;
        for (ChannelItem item : channels) {
            if (Intrinsics.areEqual(item.channelId, selectedId)) { break; }
        }
    }

    @Override
    public final int getItemCount() { return channels.size(); }

    /**
     * Returns 1 (TYPE_FEATURED) or 0 for all positions alike, so one list never mixes the two
     * holder types.
     */
    @Override
    public final int getItemViewType(int position) { return showFeatured ? 1 : 0; }

    // ── ViewHolder: featured card (horizontal layout) ─────────────────

    public static final class FeaturedCardHolder extends RecyclerView.ViewHolder {
        /**
         * Views are created once in onCreateViewHolder and kept here, so binding needs no view
         * lookups.
         */
        @NonNull public final LinearLayout cardLayout;
        @NonNull public final ImageView thumbnailView;
        @NonNull public final ImageView playIcon;
        @NonNull public final TextView episodeLabel;
        @NonNull public final TextView titleText;
        @NonNull public final TextView plotText;
        /**
         * Pixel size of the thumbnail box, passed to Glide's override so the decoded image matches
         * the 128×72dp frame.
         */
        public final int thumbWidth;
        public final int thumbHeight;

        public FeaturedCardHolder(@NonNull LinearLayout card,
                           @NonNull ImageView thumb,
                           @NonNull ImageView playIcon,
                           @NonNull TextView episode,
                           @NonNull TextView title,
                           @NonNull TextView plot,
                           int thumbW, int thumbH) {
            super(card);
            this.cardLayout = card;
            this.thumbnailView = thumb;
            this.playIcon = playIcon;
            this.episodeLabel = episode;
            this.titleText = title;
            this.plotText = plot;
            this.thumbWidth = thumbW;
            this.thumbHeight = thumbH;
        }
    }

    // ── ViewHolder: compact row ──────────────────────────────────────

    public final class ChannelRowHolder extends RecyclerView.ViewHolder {
        @NonNull
        public final View rowView;
        @NonNull
        public final TextView numberText;
        @NonNull
        public final ImageView logoView;
        @NonNull
        public final TextView detailText;

        /**
         * Looks up the four children of the inflated item_channel layout by id. A missing id fails
         * the not-null check here, and a view of the wrong class fails its cast.
         */
        public ChannelRowHolder(@NonNull View parent) {
            super(parent);
            View foundRow = parent.findViewById(R.id.channelRow);
            Intrinsics.checkNotNullExpressionValue(foundRow, "findViewById(...)");
            rowView = foundRow;
            View foundNumber = parent.findViewById(R.id.channelNumber);
            Intrinsics.checkNotNullExpressionValue(foundNumber, "findViewById(...)");
            numberText = (TextView) foundNumber;
            View foundLogo = parent.findViewById(R.id.channelLogo);
            Intrinsics.checkNotNullExpressionValue(foundLogo, "findViewById(...)");
            logoView = (ImageView) foundLogo;
            View foundName = parent.findViewById(R.id.channelName);
            Intrinsics.checkNotNullExpressionValue(foundName, "findViewById(...)");
            // Despite the id it is looked up by, this view later receives category plus name from
            // bindRowCard.
            detailText = (TextView) foundName;
        }
    }

    // ── Adapter callbacks ────────────────────────────────────────────

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Featured look: the whole card is built in code, with every size converted from dp using
        // the screen density.
        if (viewType == TYPE_FEATURED) {
            Context ctx = parent.getContext();
            float density = ctx.getResources().getDisplayMetrics().density;

            // At density 2.0, 128dp gives 256px and 72dp gives 144px (see dpToPx).
            int thumbW = dpToPx(density, 128);
            int thumbH = dpToPx(density, 72);

            // ── Card container (horizontal LinearLayout) ─────────────
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            // The fixed 86dp height fits the 72dp thumbnail plus 6dp top and bottom padding; the
            // 4dp bottom margin separates cards.
            RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(density, 86));
            cardParams.bottomMargin = dpToPx(density, 4);
            card.setLayoutParams(cardParams);
            card.setPadding(dpToPx(density, 6), dpToPx(density, 6),
                    dpToPx(density, 10), dpToPx(density, 6));

            // Focused / pressed / selected / default backgrounds
            float cornerRadius = dpToPx(density, 10);
            int focusStroke = dpToPx(density, 2);
            int selectedStroke = dpToPx(density, 1);
            // StateListDrawable uses the first state set that matches, so focused beats pressed,
            // pressed beats selected, and the empty set catches all other states. A card that is
            // both focused and selected shows the focus style.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_focused},
                    createRoundedDrawable(cornerRadius, 0x33E2FF53, focusStroke, 0xFFE2FF53));
            background.addState(new int[]{android.R.attr.state_pressed},
                    createRoundedDrawable(cornerRadius, 0x33E2FF53, focusStroke, 0xFFE2FF53));
            background.addState(new int[]{android.R.attr.state_selected},
                    createRoundedDrawable(cornerRadius, 0x1AE2FF53, selectedStroke, 0x99E2FF53));
            // Zero stroke width skips setStroke, so the default state is a fully transparent
            // rounded rect.
            background.addState(new int[0], createRoundedDrawable(cornerRadius, 0, 0, 0));
            card.setBackground(background);

            // D-pad
            card.setClickable(true);
            card.setFocusable(true);
            // Not focusable in touch mode, so a first tap selects the card instead of only focusing
            // it; touch input shows the pressed background.
            card.setFocusableInTouchMode(false);

            // ── Thumbnail with rounded corners ───────────────────────
            FrameLayout thumbContainer = new FrameLayout(ctx);
            LinearLayout.LayoutParams tcParams = new LinearLayout.LayoutParams(thumbW, thumbH);
            thumbContainer.setLayoutParams(tcParams);
            thumbContainer.setBackgroundColor(0xFF2A2A2A);

            // Apply rounded corners via a rounded-rect outline provider
            float radius = dpToPx(density, 6);
            // Clipping to the outline rounds the corners of both children, including the
            // center-cropped image drawn over the dark background.
            thumbContainer.setOutlineProvider(new RoundedOutlineProvider(radius));
            thumbContainer.setClipToOutline(true);

            ImageView thumbnail = new ImageView(ctx);
            // CENTER_CROP fills the whole 128×72dp box; bindFeaturedCard also center-crops during
            // decoding.
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Play icon overlay (visible when selected)
            ImageView playIcon = new ImageView(ctx);
            playIcon.setImageResource(android.R.drawable.ic_media_play);
            playIcon.setBackgroundColor(0x61000000);
            playIcon.setScaleType(ImageView.ScaleType.CENTER);
            FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            playIcon.setLayoutParams(playParams);
            // Hidden by default; bindFeaturedCard shows it only for the selected item.
            playIcon.setVisibility(View.GONE);

            thumbContainer.addView(thumbnail);
            // Added after the thumbnail so it draws on top; its translucent black background dims
            // the image behind the play glyph.
            thumbContainer.addView(playIcon);

            // ── Text column (vertical LinearLayout) ──────────────────
            LinearLayout textColumn = new LinearLayout(ctx);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text column take all the width left after the
            // thumbnail and its 12dp start margin.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            textParams.setMarginStart(dpToPx(density, 12));
            textColumn.setLayoutParams(textParams);

            // Episode label (bold)
            TextView episodeLabel = new TextView(ctx);
            // The colour is not set here because bindFeaturedCard sets it on each bind according
            // to selection.
            episodeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            episodeLabel.setTypeface(episodeLabel.getTypeface(), Typeface.BOLD);
            episodeLabel.setMaxLines(1);
            episodeLabel.setEllipsize(TextUtils.TruncateAt.END);

            // Title
            TextView titleText = new TextView(ctx);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            titleText.setTextColor(0xFFFFFFFF);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            titleText.setMaxLines(1);
            titleText.setEllipsize(TextUtils.TruncateAt.END);

            // Plot / synopsis (small, dimmed, max 2 lines)
            TextView plotText = new TextView(ctx);
            plotText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            plotText.setTextColor(0x99FFFFFF);
            // Longer plots are cut to two lines with an ellipsis, keeping the card within its
            // fixed height.
            plotText.setMaxLines(2);
            plotText.setEllipsize(TextUtils.TruncateAt.END);
            plotText.setLineSpacing(0, 1.1f);

            textColumn.addView(episodeLabel);
            textColumn.addView(titleText);
            textColumn.addView(plotText);

            card.addView(thumbContainer);
            card.addView(textColumn);

            // thumbW and thumbH travel with the holder so binding can size Glide requests without
            // recomputing density.
            return new FeaturedCardHolder(card, thumbnail, playIcon,
                    episodeLabel, titleText, plotText, thumbW, thumbH);
        }

        // ── Compact row ──────────────────────────────────────────────
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        // Compact look: the row is inflated without attaching it to the parent, as RecyclerView
        // requires.
        Intrinsics.checkNotNull(view);
        return new ChannelRowHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on viewType. A holder of neither class is
        // left unbound.
        if (holder instanceof FeaturedCardHolder) {
            bindFeaturedCard((FeaturedCardHolder) holder, channels.get(position));
        } else if (holder instanceof ChannelRowHolder) {
            bindRowCard((ChannelRowHolder) holder, channels.get(position), position);
        }
    }

    @Override
    public final void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Clearing on recycle stops a late thumbnail load from landing in a holder that is already
        // rebound to another item.
        if (holder instanceof FeaturedCardHolder) {
            // Cancel any pending Glide request for this holder
            ImageView thumb = ((FeaturedCardHolder) holder).thumbnailView;
            RequestManager manager = Glide.with(thumb);
            manager.clear(thumb);
        }
    }

    // ── Binding ──────────────────────────────────────────────────────

    private void bindFeaturedCard(@NonNull FeaturedCardHolder holder, @NonNull ChannelItem channel) {
        // Selection is worked out on each bind from selectedId, so a recycled card never keeps an
        // old selected state.
        boolean isSelected = Intrinsics.areEqual(channel.channelId, selectedId);

        // Episode label, with the group label added for the selected item
        String episodeText = "";
        // Numbers of 0 or below give no episode text. Higher numbers are turned into text by
        // IntText.prefixed with the prefix E.
        if (channel.episodeNumber > 0) {
            episodeText = IntText.prefixed(channel.episodeNumber, "E");
        }
        // The selected item gets the group label: joined after a middle dot when episode text
        // exists, or alone when it does not. Unselected items keep only the episode text.
        if (isSelected && episodeText.length() > 0) {
            episodeText = Concat.concat(episodeText, " \u00b7 ", groupLabel);
        } else if (isSelected) {
            episodeText = groupLabel;
        }
        holder.episodeLabel.setText(episodeText);
        // The selected card uses the accent colour also used for its border; other cards use
        // dimmed white.
        holder.episodeLabel.setTextColor(isSelected ? 0xFFE2FF53 : 0x99FFFFFF);
        // Visibility follows the text actually set, so an empty label (unselected with no episode,
        // or an empty groupLabel) collapses and frees its line.
        CharSequence shownText = holder.episodeLabel.getText();
        holder.episodeLabel.setVisibility(
                shownText != null && shownText.length() != 0
                        ? View.VISIBLE : View.GONE);

        // Title (bold)
        String displayTitle = (channel.title != null && !StringsKt.isBlank(channel.title))
                ? channel.title : channel.channelName;
        // A null or whitespace-only title falls back to channelName.
        holder.titleText.setText(displayTitle);

        // Plot / synopsis (small text below title)
        boolean hasPlot = channel.plot != null && !StringsKt.isBlank(channel.plot);
        // When there is no plot only the visibility changes; a recycled view's old text stays in
        // the hidden view until a plot is bound.
        if (hasPlot) {
            holder.plotText.setText(channel.plot);
            holder.plotText.setVisibility(View.VISIBLE);
        } else {
            holder.plotText.setVisibility(View.GONE);
        }

        // Play icon overlay
        holder.playIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        // Card background
        holder.cardLayout.setSelected(isSelected);

        // Thumbnail with Glide
        ImageView thumbnail = holder.thumbnailView;
        String thumbnailUrl = channel.thumbnailUrl;
        // The image is sized to the thumbnail box, downsampled only as far as it still covers the
        // box, center-cropped, and decoded preferring RGB_565, which uses 2 bytes per pixel
        // instead of 4.
        if (thumbnailUrl != null && thumbnailUrl.length() != 0) {
            RequestManager manager = Glide.with(thumbnail);
            BaseRequestOptions sized = (RequestBuilder) manager.as(
                    Drawable.class).load(thumbnailUrl)
                    .override(holder.thumbWidth, holder.thumbHeight);
            BaseRequestOptions cropped = (RequestBuilder) sized.downsample(
                    DownsampleStrategy.CENTER_OUTSIDE).transform(new CenterCrop());
            DecodeFormat format = DecodeFormat.PREFER_RGB_565;
            ((RequestBuilder) cropped.set(Downsampler.DECODE_FORMAT, format)
                    .set(GifOptions.DECODE_FORMAT, format)).into(thumbnail);
        } else {
            // Clearing cancels any load still pending from the item this recycled card showed
            // before, which would otherwise fill in the old thumbnail.
            RequestManager manager = Glide.with(thumbnail);
            manager.clear(thumbnail);
            // The image is emptied so only the container's dark background shows.
            thumbnail.setImageDrawable(null);
        }

        // Click listener
        holder.cardLayout.setOnClickListener(new ChannelSelectListener(this, channel));
    }

    private void bindRowCard(@NonNull ChannelRowHolder holder, @NonNull ChannelItem channel, int position) {
        // Row numbers are 1-based: position 0 shows 1, position 9 shows 10.
        holder.numberText.setText(String.valueOf(position + 1));
        String name = channel.channelName;
        // A category of "News" and a name of "One" give "News · One"; an empty category gives the
        // name alone.
        String detail = channel.category.length() > 0 ? channel.category + " \u00b7 " + name : name;
        holder.detailText.setText(detail);

        // Logo with Glide, or the default logo
        ImageView logo = holder.logoView;
        String logoUrl = channel.logoUrl;
        if (logoUrl != null && logoUrl.length() != 0) {
            // fitCenter keeps the whole logo visible, and dontAnimate shows it without a
            // transition on recycled rows.
            RequestManager manager = Glide.with(logo.getContext());
            ((RequestBuilder) ((RequestBuilder) manager.as(
                    Drawable.class).load(logoUrl).fitCenter()).dontAnimate()).into(logo);
        } else {
            // A request still pending from the row's previous channel would overwrite the default.
            Glide.with(logo.getContext()).clear(logo);
            // Default drawable for items without a logo URL.
            logo.setImageResource(2131230985);
        }

        boolean isSelected = Intrinsics.areEqual(channel.channelId, selectedId);
        View row = holder.rowView;
        // Selection drives the row's selected state, which its layout's background can react to.
        row.setSelected(isSelected);
        row.setOnClickListener(new ChannelClickListener(this, channel));
        // Listeners are replaced on every bind, so a recycled row never reports its previous item
        // or holder.
        row.setOnFocusChangeListener(new FocusElevationListener(this, position, holder));
    }

    // ── Helpers ──────────────────────────────────────────────────────

    public static final int dpToPx(float density, int dp) {
        // Rounds to the nearest pixel: 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, which
        // truncates to 26.
        return (int) (dp * density + 0.5f);
    }

    public static final GradientDrawable createRoundedDrawable(float radiusPx, int bgColor,
                                                               int strokeWidthPx, int strokeColor) {
        GradientDrawable roundedDrawable = new GradientDrawable();
        roundedDrawable.setCornerRadius(radiusPx);
        roundedDrawable.setColor(bgColor);
        // A stroke width of 0 or less leaves the drawable without a border.
        if (strokeWidthPx > 0) {
            roundedDrawable.setStroke(strokeWidthPx, strokeColor);
        }
        return roundedDrawable;
    }

    /** Returns the index of the item with the given channel id, or -1. */
    public final int findPosition(@Nullable String channelId) {
        // Linear scan where the first match wins if ids repeat. A null id matches nothing because
        // every item's channelId is non-null.
        int idx = 0;
        for (ChannelItem item : channels) {
            if (Intrinsics.areEqual(item.channelId, channelId)) {
                return idx;
            }
            idx++;
        }
        return -1;
    }
}
