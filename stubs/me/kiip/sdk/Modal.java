// Stand-in for the Kiip SDK: the modal part of a poptart, with its reward video.
package me.kiip.sdk;

/**
 * Showing, playing the video and dismissing only call the listeners, with nothing drawn and no
 * video played, unlike the Kiip SDK, which puts the modal on screen.
 */
public class Modal
{
    public interface OnShowListener
    {
        void onShow( Modal modal );
    }

    public interface OnDismissListener
    {
        void onDismiss( Modal modal );
    }

    public interface VideoListener
    {
        void onVideoWillPlay();

        void onVideoStopped();
    }

    private OnShowListener showListener;
    private OnDismissListener dismissListener;
    private VideoListener videoListener;

    public void setOnShowListener( OnShowListener listener )
    {
        showListener = listener;
    }

    public void setOnDismissListener( OnDismissListener listener )
    {
        dismissListener = listener;
    }

    public void setVideoListener( VideoListener listener )
    {
        videoListener = listener;
    }

    void show()
    {
        if (showListener != null) showListener.onShow( this );
    }

    void playVideo()
    {
        if (videoListener != null)
        {
            videoListener.onVideoWillPlay();
            videoListener.onVideoStopped();
        }
    }

    void dismiss()
    {
        if (dismissListener != null) dismissListener.onDismiss( this );
    }
}
