/*
 * Shows short messages in a custom toast layout whose text background is coloured by log level.
 * The constructor inflates the layout once and binds it to a single Toast, so every call reuses
 * and overwrites the same text view. show formats the message and picks the colour, and the
 * private show displays it through a timer that posts to the UI thread.
 */
package de.weldazo.handicapx.logging;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.weldazo.handicapx.R;

import java.util.Timer;
import java.util.TimerTask;

public class CustomToast {

    private final Toast mytoast;
    private final TextView text;
    private Activity activity;

    public CustomToast(Activity activity) {
        this.activity = activity;
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                activity.findViewById(R.id.toast_layout_root));

        text = layout.findViewById(R.id.text);
        mytoast = new Toast(activity);
        mytoast.setGravity(Gravity.CENTER, 0, 0);
        mytoast.setDuration(Toast.LENGTH_SHORT);
        mytoast.setView(layout);
    }

    /**
     * The message is run through String.format with args, so a literal percent sign in it must be
     * written as %%. DEBUG uses the info colour, and TOUCH falls to the default branch and shows
     * nothing.
     */
    public void show(Log.L level, String message, Object... args) {
        String messageToshow = String.format(message, args);
        switch (level) {
            case INFO:
                info(messageToshow);
                break;
            case WARN:
                warn(messageToshow);
                break;
            case ERROR:
                error(messageToshow);
                break;
            case DEBUG:
                info(messageToshow);
                break;
            default:
                break;
        }
    }

    private void warn(String s) {
        show(s, activity.getResources().getColor(R.color.warn_yellow));
    }

    private void error(String s) {
        show(s, activity.getResources().getColor(R.color.error_red));
    }

    private void info(String s) {
        show(s, activity.getResources().getColor(R.color.info_blue));
    }

    /**
     * A later call changes the colour and text of a toast that may still be visible.
     */
    private void show(String s, int backgroundColor) {
        text.setBackgroundColor(backgroundColor);
        text.setText(s);

        // A non-daemon timer fires at 0 ms and again at 1000 ms. It shows the toast on those two
        // ticks and cancels the timer, ending its thread, on the third, which keeps a short toast
        // visible for about two periods.
        final Timer timer = new Timer(false);
        timer.schedule(new TimerTask() {

            private int runs = 0;

            @Override
            public void run() {
                if (runs > 1) {
                    timer.cancel();
                    return;
                }
                runs++;
                // Timer tasks run on the timer's own thread, while the toast must be shown from
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mytoast.show();
                    }
                });

            }
        }, 0, 1000L);
    }
}
