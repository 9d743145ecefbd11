/*
 * Static helpers that the map activity calls for its navigation drawer. clickMenuItem turns a
 * selected item id into a screen, a dialog or a presenter call. hideUnavailableItems hides the
 * help item according to the branding links, and showRulesMenuDialog opens the rules link. Each
 * helper reads the activity's public fields directly; mBrandingInfo is checked for null, but
 * mapPresenter and _DrawerLayout are used as they are.
 */
package online.lanvavex.app;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import online.lanvavex.app.Activities.MapActivity;
import online.lanvavex.app.Activities.TechActivity;
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo;
import online.lanvavex.app.carRejection.DialogAbout;
import online.lanvavex.app.presentation.activity.AboutUsActivity;
import online.lanvavex.app.presentation.activity.ProfileActivity;
import online.lanvavex.app.presentation.activity.PromoActivity;
import online.lanvavex.app.presentation.activity.TutorialActivity;
import online.lanvavex.app.presentation.activity.VoucherActivity;
import online.lanvavex.app.slideshow.NewsDataManager;
import online.lanvavex.app.slideshow.SlideshowActivity;

/**
 * Routing of the map's navigation drawer (menu main_drawer_menu, plus the drawer background
 * image) and the branding-dependent visibility of its items.
 */
public final class CustomMenuModule {

    /**
     * The private constructor means no instance is made; the class holds only static methods.
     */
    private CustomMenuModule() {
    }

    /**
     * Returns true when the item was handled, so the drawer shows it as selected.
     */
    public static boolean clickMenuItem(MapActivity activity, int itemId) {
        if (itemId == R.id.nav_promo) {
            activity.startActivity(new Intent(activity, PromoActivity.class));
        } else if (itemId == R.id.nav_voucher) {
            activity.startActivity(new Intent(activity, VoucherActivity.class));
        } else if (itemId == R.id.promo_brand || itemId == R.id.bacground_menu_image) {
            // The branded item and the drawer picture lead to the partner's bonus offer.
            NextApp.goToPurchaseBonuses(activity);
        } else if (itemId == R.id.nav_news) {
            activity.startActivity(SlideshowActivity.Companion.newIntent(NewsDataManager.INSTANCE.getEntryData(), null));
        } else if (itemId == R.id.nav_help) {
            activity.showHelpMenuDialog();
        } else if (itemId == R.id.nav_contacts) {
            activity.openContacts();
        } else if (itemId == R.id.nav_support) {
            new SupportMenuBottomSheetDialog().show(activity.getSupportFragmentManager(), "supportMenu");
        } else if (itemId == R.id.nav_about_us) {
            activity.startActivity(new Intent(activity, AboutUsActivity.class));
        } else if (itemId == R.id.nav_about) {
            // The about dialog receives its activity and both links as field assignments before
            // show is called; with no branding, or branding without links, the two link fields
            // keep the values DialogAbout starts with.
            DialogAbout dialogAbout = new DialogAbout();
            dialogAbout.activity = activity;
            if (activity.mBrandingInfo != null && activity.mBrandingInfo.getLinks() != null) {
                dialogAbout.mUserAgreement = activity.mBrandingInfo.getLinks().getContractUrl();
                dialogAbout.mPrivacyPolice = activity.mBrandingInfo.getLinks().getPrivacyPolicyUrl();
            }
            dialogAbout.show(activity.getSupportFragmentManager(), "aboutDialog");
        } else if (itemId == R.id.nav_profile) {
            activity.startActivity(new Intent(activity, ProfileActivity.class));
        } else if (itemId == R.id.nav_tutorial) {
            activity.startActivity(new Intent(activity, TutorialActivity.class));
        } else if (itemId == R.id.nav_tech_menu) {
            activity.startActivity(new Intent(activity, TechActivity.class));
        } else if (itemId == R.id.nav_logout) {
            // Logout is handed to the presenter, and the drawer is still closed below like for
            // every other handled item.
            activity.mapPresenter.onLogoutClick();
        } else {
            // Unknown ids return here before the drawer is closed, so an unhandled item leaves the
            // drawer open and unselected.
            return false;
        }
        // Every handled branch reaches this point, so the drawer never stays open behind whatever
        // the item opened.
        activity._DrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Help needs a help link when the branding has links at all: without links it falls back to
     * the contacts dialog, but an empty link would open an empty page.
     */
    public static void hideUnavailableItems(MapActivity activity, BrandingInfo brandingInfo) {
        NavigationView navigationView = activity.findViewById(R.id.navigation_view);
        // findViewById returns null when the current layout has no navigation_view; nothing is
        // hidden in that case.
        if (navigationView == null) {
            return;
        }
        Menu menu = navigationView.getMenu();
        MenuItem help = menu.findItem(R.id.nav_help);
        // There are three cases. When links is null, help stays visible. When links has a null or
        // empty helpUrl, help is hidden. When helpUrl has text, help stays visible. The item is
        // only ever hidden here and never shown again, so a later branding that does have a help
        // link does not bring it back in this menu.
        if (help != null && brandingInfo.getLinks() != null && TextUtils.isEmpty(brandingInfo.getLinks().getHelpUrl())) {
            help.setVisible(false);
        }
    }

    /**
     * Opens the branding's rules page.
     */
    public static void showRulesMenuDialog(MapActivity activity) {
        BrandingInfo brandingInfo = activity.mBrandingInfo;
        // Does nothing, and shows no message, when there is no branding, no links, or an empty
        // rules link.
        if (brandingInfo != null && brandingInfo.getLinks() != null && !TextUtils.isEmpty(brandingInfo.getLinks().getRulesUrl())) {
            ShowUrlService.showUrl(activity, brandingInfo.getLinks().getRulesUrl());
        }
    }
}
