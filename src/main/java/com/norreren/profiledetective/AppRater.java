/*
 * Runs an in-app rating prompt. It counts launches and records the first-launch time in default
 * preferences, then shows a five-star dialog whose buttons all route through handleClick. Star
 * picks update the shared view fields and the rating. Submit records doNotShowAgain, sends a
 * five-star rating to a store page and lower ratings to an email-feedback dialog. When
 * Overview.oneTimeOffer is set, submitting also writes noAds to the "system" preferences, and the
 * activity is recreated once the flow ends. The view fields and rateDialog belong to whichever
 * dialog was shown last, so only one of these dialogs should be live at a time.
 */
package com.norreren.profiledetective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class AppRater {

    /**
     * Star count chosen in the dialog, 1 to 5 after a star click; it starts at 0 and only star
     * clicks change it.
     */
    private int rating = 0;
    /**
     * Reassigned by each show*Dialog call from the newly inflated layout, so handleClick repaints
     * the stars of the most recent dialog.
     */
    private ImageButton star1, star2, star3, star4, star5;
    private LinearLayout submitButtonHolder;
    /**
     * Holds the dialog this object last showed; showEmailDialog overwrites it, so dismissDialog
     * targets the latest one.
     */
    private AlertDialog rateDialog;
    private Button notNowButton;

    /**
     * Bumps a launch counter that wraps after five. Starting from 0 the stored values run 1, 2, 3,
     * 4, 5; the sixth call computes 6 and stores 0. It also records the first-launch time once.
     * Both writes share one editor and are committed asynchronously by apply().
     */
    public void recordLaunch(WeakReference<Activity> context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());
        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0);
        launch_count++;

        if (launch_count > 5) {
            launch_count = 0;
        }

        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs.getLong("date_firstLaunch", 0);

        // A stored 0 means no first launch was recorded yet, so the timestamp is written only on
        // that first call and kept afterwards.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstLaunch", date_firstLaunch);
        }

        editor.apply();
    }

    /**
     * Inflates the rating layout, captures its buttons into the fields and shows a non-cancelable
     * dialog. Listeners are attached only when the activity is not finishing, so a finishing
     * activity gets no dialog. Every listener forwards the clicked view's id to handleClick with
     * the same weak reference.
     */
    public void showRateDialog(final WeakReference<Activity> context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context.get(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_rate_app, null);
        builder.setView(dialogLayout);

        notNowButton = (Button) dialogLayout.findViewById(R.id.buttonNotNow);
        Button cancel = (Button) dialogLayout.findViewById(R.id.buttonCancel);
        Button submit = (Button) dialogLayout.findViewById(R.id.buttonSubmit);

        star1 = (ImageButton) dialogLayout.findViewById(R.id.imageButton1);
        star2 = (ImageButton) dialogLayout.findViewById(R.id.imageButton2);
        star3 = (ImageButton) dialogLayout.findViewById(R.id.imageButton3);
        star4 = (ImageButton) dialogLayout.findViewById(R.id.imageButton4);
        star5 = (ImageButton) dialogLayout.findViewById(R.id.imageButton5);

        submitButtonHolder = (LinearLayout) dialogLayout.findViewById(R.id.submitButtonHolder);

        // Back press and outside taps don't close the dialog, so it ends only through one of its
        // buttons.
        builder.setCancelable(false);

        // Showing the dialog from a finishing activity is skipped. Listeners can still be set
        // after show() because the views come from the layout inflated above.
        if (!context.get().isFinishing()) {
            rateDialog = builder.show();


            notNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });
        }
    }

    /**
     * Central dispatcher for both dialogs, branching on view id. Not now and cancel only dismiss.
     * Submit stores preferences and picks the next step from rating. Star n fills stars 1 to n,
     * empties the rest, swaps the not-now button for the submit row and sets rating to n.
     * buttonSure, from the email dialog, opens an email chooser.
     */
    private void handleClick(int id, WeakReference<Activity> context) {

        if (id == R.id.buttonNotNow || id == R.id.buttonCancel) {

            dismissDialog(context);

        } else if (id == R.id.buttonSubmit) {

            // Closed first, because showEmailDialog replaces rateDialog and the rating dialog
            // could no longer be dismissed through it afterwards.
            dismissDialog(context);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());
            SharedPreferences.Editor editor = prefs.edit();

            // Only during the one-time offer does submitting write noAds = "yes" (read at startup
            // as the ad switch) and a promoCode into the separate "system" file instead of the
            // default preferences.
            if (Overview.oneTimeOffer) {

                SharedPreferences p = context.get().getSharedPreferences("system", Context.MODE_PRIVATE);
                p.edit().putString("noAds", "yes").putInt("promoCode", 12).apply();

            }

            // Written on every submit regardless of rating; not now and cancel leave it unset.
            editor.putBoolean("doNotShowAgain", true);
            editor.apply();

            // Only a five-star rating passes this check. Rating 5 opens the store page, and
            // ratings 1 to 4 go to the email dialog.
            if (rating > 4) {

                // If starting the flag-chosen store intent throws, the market URI is tried again
                // as a fallback. A failure there is swallowed, so restartAfterPromo still runs.
                try {

                    if (Overview.isAmazon) {

                        context.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + context.get().getPackageName())));
                    } else {

                        context.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.get().getPackageName() + "&referrer=utm_source%3DAppRate")));
                    }


                } catch (Exception e) {

                    try {

                        context.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.get().getPackageName() + "&referrer=utm_source%3DAppRate")));

                    } catch (Exception ex) {

                    }

                }

                // Runs after the store attempt whether or not it succeeded; it only acts while the
                // one-time offer is on.
                restartAfterPromo(context);

            } else {

                // For ratings below five the flow continues in the email dialog, whose buttons
                // call restartAfterPromo themselves.
                showEmailDialog(context);
            }

        } else if (id == R.id.imageButton1) {

            // Example: tapping the first star gives one full star and four empty ones; each later
            // branch fills one more.
            star1.setImageResource(R.drawable.icon_star_full);

            star2.setImageResource(R.drawable.icon_star);
            star3.setImageResource(R.drawable.icon_star);
            star4.setImageResource(R.drawable.icon_star);
            star5.setImageResource(R.drawable.icon_star);

            // Once a star is picked, the not-now button is hidden and the submit row is shown;
            // later star clicks repeat this without side effects.
            notNowButton.setVisibility(View.GONE);
            submitButtonHolder.setVisibility(View.VISIBLE);

            rating = 1;
        } else if (id == R.id.imageButton2) {

            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);

            star3.setImageResource(R.drawable.icon_star);
            star4.setImageResource(R.drawable.icon_star);
            star5.setImageResource(R.drawable.icon_star);

            notNowButton.setVisibility(View.GONE);
            submitButtonHolder.setVisibility(View.VISIBLE);

            rating = 2;
        } else if (id == R.id.imageButton3) {

            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);
            star3.setImageResource(R.drawable.icon_star_full);

            star4.setImageResource(R.drawable.icon_star);
            star5.setImageResource(R.drawable.icon_star);

            notNowButton.setVisibility(View.GONE);
            submitButtonHolder.setVisibility(View.VISIBLE);

            rating = 3;
        } else if (id == R.id.imageButton4) {

            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);
            star3.setImageResource(R.drawable.icon_star_full);
            star4.setImageResource(R.drawable.icon_star_full);

            star5.setImageResource(R.drawable.icon_star);

            notNowButton.setVisibility(View.GONE);
            submitButtonHolder.setVisibility(View.VISIBLE);

            rating = 4;
        } else if (id == R.id.imageButton5) {

            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);
            star3.setImageResource(R.drawable.icon_star_full);
            star4.setImageResource(R.drawable.icon_star_full);
            star5.setImageResource(R.drawable.icon_star_full);

            notNowButton.setVisibility(View.GONE);
            submitButtonHolder.setVisibility(View.VISIBLE);

            rating = 5;
        } else if (id == R.id.buttonSure) {

            // Feedback path from the email dialog. It closes the dialog, then opens a chooser for
            // a mail app with a subject built from the app name.
            dismissDialog(context);

            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
            String appTitle = context.get().getString(R.string.app_name) + " v.1.0.56";
            String message = appTitle + " App: question/suggestion";

            // Overview.isAmazon only prefixes the subject; any exception while reading it leaves
            // the plain subject.
            try {

                if (Overview.isAmazon) {

                    message = "Amazon " + message;
                }
            } catch (Exception e) {
            }

            i.putExtra(Intent.EXTRA_SUBJECT, message);
            context.get().startActivity(Intent.createChooser(i, "Send email..."));
        }
    }

    /**
     * Skips dismissal on a finishing activity and when no dialog is showing, so repeated calls do
     * nothing.
     */
    private void dismissDialog(WeakReference<Activity> context) {

        if (!context.get().isFinishing()) {
            if (rateDialog != null && rateDialog.isShowing()) {

                rateDialog.dismiss();
            }
        }
    }

    /**
     * Follow-up for ratings under five: shows a non-cancelable two-button dialog and stores it in
     * rateDialog. Both buttons go through handleClick (not now just dismisses, sure opens email)
     * and then restartAfterPromo. When the offer is on, the activity is recreated after either
     * choice.
     */
    private void showEmailDialog(final WeakReference<Activity> context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context.get(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_email_us, null);
        builder.setView(dialogLayout);

        Button notNow = (Button) dialogLayout.findViewById(R.id.buttonNotNow);
        Button sure = (Button) dialogLayout.findViewById(R.id.buttonSure);

        builder.setCancelable(false);

        if (!context.get().isFinishing()) {
            rateDialog = builder.show();
            notNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                    restartAfterPromo(context);
                }
            });

            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                    restartAfterPromo(context);
                }
            });
        }
    }

    /**
     * Same wiring as showRateDialog with the offer layout. The offer takes effect only in
     * handleClick's submit branch, and only while Overview.oneTimeOffer is true.
     */
    public void showOneTimeOfferDialog(final WeakReference<Activity> context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context.get(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_rate_one_time_offer, null);
        builder.setView(dialogLayout);

        notNowButton = (Button) dialogLayout.findViewById(R.id.buttonNotNow);
        Button cancel = (Button) dialogLayout.findViewById(R.id.buttonCancel);
        Button submit = (Button) dialogLayout.findViewById(R.id.buttonSubmit);

        star1 = (ImageButton) dialogLayout.findViewById(R.id.imageButton1);
        star2 = (ImageButton) dialogLayout.findViewById(R.id.imageButton2);
        star3 = (ImageButton) dialogLayout.findViewById(R.id.imageButton3);
        star4 = (ImageButton) dialogLayout.findViewById(R.id.imageButton4);
        star5 = (ImageButton) dialogLayout.findViewById(R.id.imageButton5);

        submitButtonHolder = (LinearLayout) dialogLayout.findViewById(R.id.submitButtonHolder);

        builder.setCancelable(false);

        if (!context.get().isFinishing()) {
            rateDialog = builder.show();

            notNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });

            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handleClick(v.getId(), context);
                }
            });
        }
    }

    /**
     * Clears the offer flag before recreating, so the recreate happens at most once per offer.
     * Recreating reruns the activity's onCreate, so startup code reads the newly written
     * preferences again.
     */
    private void restartAfterPromo(WeakReference<Activity> context) {

        if (Overview.oneTimeOffer) {

            Overview.oneTimeOffer = false;
            context.get().recreate();
        }
    }
}
