package com.norreren.profiledetective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Maps menu item ids to screens or external intents. Ids with no case do nothing. The store, mail
 * and link actions use startActivity, which throws ActivityNotFoundException when no app handles
 * the intent. Only the Amazon paths catch it, by falling back to the Play Store link, and any
 * failure of that fallback is ignored.
 */
public class MenuActionHandler {
    public void handleMenuItem(int itemId, Context context) {
        switch (itemId) {
            case R.id.action_who_opened_your_profile:
                openWhoOpenedYourProfile(context);
                break;
            case R.id.action_who_unfriended_you:
                openWhoUnfriendedYou(context);
                break;
            case R.id.action_contact_us:
                contactUs(context);
                break;
            case R.id.action_privacy:
                openPrivacyPolicy(context);
                break;
            case R.id.action_game:
                openGameApp(context);
                break;
            case R.id.action_remove_ads:
                openRemoveAds(context);
                break;
            case R.id.action_new:
                openNewApp(context);
                break;
            case R.id.action_rate:
                rateApp(context);
                break;
            case R.id.action_logout:
                logout(context);
                break;
        }
    }

    private void openWhoOpenedYourProfile(Context context) {
        Intent intent = new Intent(context, WhoOpenedYourProfile.class);
        context.startActivity(intent);
    }

    private void openWhoUnfriendedYou(Context context) {
        Intent intent = new Intent(context, WhoUnfriendedYou.class);
        context.startActivity(intent);
    }

    /**
     * Tells Login it was opened by logout. Only an Activity context is finished, which removes the
     * current screen from the back stack.
     */
    private void logout(Context context) {
        Intent intent = new Intent(context, Login.class);
        intent.putExtra("logout", "yes");
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private void contactUs(Context context) {
        // A mailto SENDTO intent shown through a chooser; the subject gains an "Amazon " prefix on
        // Amazon builds.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@app.example", null));
        if (Overview.isAmazon) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Amazon " + context.getString(R.string.app_name) + " v.1.0.56 App: question/suggestion");
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " v.1.0.56 App: question/suggestion");
        }
        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    private void openRemoveAds(Context context) {
        Intent intent = new Intent(context, RemoveAds.class);
        context.startActivity(intent);
    }

    private void rateApp(Context context) {
        // On Amazon builds the Amazon store is tried first, then the Play Store; elsewhere any
        // exception from the Play Store link propagates.
        if (Overview.isAmazon) {
            try {
                openAmazonStore(context);
            } catch (Exception ex) {
                try {
                    openPlayStore(context);
                } catch (Exception ignored) {
                }
            }
        } else {
            openPlayStore(context);
        }
    }

    private void openAmazonStore(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("amzn://apps/android?p=" + context.getPackageName())));
    }

    private void openPlayStore(Context context) {
        // %3D is an encoded '=', so the referrer parameter reads utm_source=AppRate.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()
                        + "&referrer=utm_source%3DAppRate"));
        context.startActivity(intent);
    }

    /**
     * On Amazon builds this opens this app's own Amazon page, since openAmazonStore uses
     * getPackageName.
     */
    private void openNewApp(Context context) {
        if (Overview.isAmazon) {
            try {
                openAmazonStore(context);
            } catch (Exception ex) {
                try {
                    openProfileVisitorsApp(context);
                } catch (Exception ignored) {
                }
            }
        } else {
            openProfileVisitorsApp(context);
        }
    }

    private void openProfileVisitorsApp(Context context) {
        // A null package from Overview falls back to the fixed package name.
        if (Overview.secondaryPromoPackage == null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.example.showmemyprofilevisitors&referrer=utm_source%3Dcrosspromomyfaceapps")));
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + Overview.secondaryPromoPackage + "&referrer=utm_source%3Dcrosspromomyfaceapps")));
        }
    }

    private void openGameApp(Context context) {
        if (Overview.isAmazon) {
            try {
                openAmazonStore(context);
            } catch (Exception ex) {
                try {
                    openAniballApp(context);
                } catch (Exception ignored) {
                }
            }
        } else {
            openAniballApp(context);
        }
    }

    private void openAniballApp(Context context) {
        if (Overview.primaryPromoPackage == null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.example.aniball&referrer=utm_source%3Dcrosspromomyfaceapps")));
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + Overview.primaryPromoPackage + "&referrer=utm_source%3Dcrosspromomyfaceapps")));
        }
    }

    private void openPrivacyPolicy(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://studio.example/privacy/"));
        context.startActivity(intent);
    }
}
