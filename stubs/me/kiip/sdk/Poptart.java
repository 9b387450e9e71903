// Stand-in for the Kiip SDK: a reward dialog made of a notification and a modal.
package me.kiip.sdk;

import android.content.DialogInterface;

public class Poptart implements DialogInterface
{
    private final Kiip kiip;
    private final String momentId;
    private final Double value;
    private final Notification notification = new Notification();
    private final Modal modal = new Modal();

    Poptart( Kiip kiip, String momentId, Double value )
    {
        this.kiip = kiip;
        this.momentId = momentId;
        this.value = value;
    }

    public Notification getNotification()
    {
        return notification;
    }

    public Modal getModal()
    {
        return modal;
    }

    /** Plays through as a user taking the reward would, then dismisses itself. */
    void play()
    {
        notification.show();
        notification.click();
        notification.dismiss();
        modal.show();
        modal.playVideo();
        kiip.reward( momentId, value );
        dismiss();
    }

    @Override
    public void cancel()
    {
        dismiss();
    }

    @Override
    public void dismiss()
    {
        modal.dismiss();
    }
}
