// Stand-in for androidx.mediarouter (androidx.mediarouter:mediarouter, not served here): the media
// router's parameters (media transfer receiver, transfer to local, output switcher), set through
// its Builder.
package androidx.mediarouter.media;

public class MediaRouterParams {
    public final boolean mMediaTransferReceiverEnabled;
    public final boolean mTransferToLocalEnabled;

    public MediaRouterParams(Builder builder) {
        mMediaTransferReceiverEnabled = builder.mMediaTransferReceiverEnabled;
        mTransferToLocalEnabled = builder.mTransferToLocalEnabled;
    }

    public boolean isMediaTransferReceiverEnabled() {
        return mMediaTransferReceiverEnabled;
    }

    public static final class Builder {
        /** The library's default: media transfer stays enabled unless the app turns it off. */
        public boolean mMediaTransferReceiverEnabled = true;
        public boolean mTransferToLocalEnabled;
        public boolean mOutputSwitcherEnabled;

        public Builder() {
        }
    }
}
