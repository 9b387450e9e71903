// Stand-in for the Kiip SDK: the notification part of a poptart.
package me.kiip.sdk;

/**
 * Showing, clicking and dismissing only call the listeners, with nothing drawn, unlike the Kiip
 * SDK, which puts the notification on screen.
 */
public class Notification
{
    public interface OnShowListener
    {
        void onShow( Notification notification );
    }

    public interface OnClickListener
    {
        void onClick( Notification notification );
    }

    public interface OnDismissListener
    {
        void onDismiss( Notification notification );
    }

    private OnShowListener showListener;
    private OnClickListener clickListener;
    private OnDismissListener dismissListener;

    public void setOnShowListener( OnShowListener listener )
    {
        showListener = listener;
    }

    public void setOnClickListener( OnClickListener listener )
    {
        clickListener = listener;
    }

    public void setOnDismissListener( OnDismissListener listener )
    {
        dismissListener = listener;
    }

    void show()
    {
        if (showListener != null) showListener.onShow( this );
    }

    void click()
    {
        if (clickListener != null) clickListener.onClick( this );
    }

    void dismiss()
    {
        if (dismissListener != null) dismissListener.onDismiss( this );
    }
}
