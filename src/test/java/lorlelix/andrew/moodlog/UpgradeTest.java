package lorlelix.andrew.moodlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade as a user meets it in MainActivity: the banner and the upgrade prompts of the CSV
 * export and the Dropbox settings on the unpaid stand-in store, and the upgraded app once a
 * purchase is recorded.
 */
public class UpgradeTest extends ScreenTest {

    private static final String unpaidMessage = "Unable to buy item (response: 3:Billing Unavailable)";

    private Fragment banner() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.ad_container);
    }

    /** Chooses the records screen's "Export spreadsheet" menu item (id 0). */
    private void export() {
        select(2);
        MenuItem item = Shadows.shadowOf(activity).getOptionsMenu().findItem(0);
        assertEquals("Export spreadsheet", item.getTitle().toString());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /**
     * Checks the upgrade prompt on screen and its message, presses its Upgrade button and returns
     * the toast.
     */
    private static String upgradeFromPrompt(String message) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals("Upgrade Mood Log?", Shadows.shadowOf(prompt).getTitle().toString());
        assertEquals(message, Shadows.shadowOf(prompt).getMessage().toString());
        Button upgrade = prompt.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Upgrade", upgrade.getText().toString());
        upgrade.performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unpaidStoreLeavesTheAppNotUpgradedWhereverTheUpgradeIsAsked() {
        // A fresh start: onCreate sets MainActivity's static upgrade flags from the store.
        start();
        assertFalse(MainActivity.isUpgraded());

        // The banner and its button start the purchase, which the unpaid store refuses.
        Fragment banner = banner();
        assertTrue(banner instanceof AdFragment);
        View button = banner.getView().findViewById(R.id.button_upgrade);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        assertEquals(unpaidMessage, ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isUpgraded());

        // The export prompts for the upgrade instead of exporting.
        ShadowToast.reset();
        export();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals(unpaidMessage, upgradeFromPrompt(
                activity.getString(R.string.upgrade_prompt_msg)));
        assertFalse(MainActivity.isUpgraded());

        // So does each Dropbox entry in Settings.
        select(13);
        SettingsFragment settings = (SettingsFragment) screen();
        int[] keys = {R.string.pref_key_dropbox_do_backup, R.string.pref_key_dropbox_view_backups,
                R.string.pref_key_dropbox_sync};
        for (int key : keys) {
            ShadowToast.reset();
            clickPreference(key);
            assertEquals(unpaidMessage, upgradeFromPrompt(
                    activity.getString(R.string.upgrade_prompt_msg)));
            assertFalse(MainActivity.isUpgraded());
        }
        assertFalse(((CheckBoxPreference) settings.findPreference(
                activity.getString(R.string.pref_key_dropbox_sync))).isChecked());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recordedPurchaseUpgradesTheNextStart() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService.recordPurchase(app, MainActivity.upgradeSku);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestStorage.prepare();

        start();
        assertTrue(MainActivity.isUpgraded());
        assertTrue(screen() instanceof HomeFragment);
        assertNull(banner());

        export();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
