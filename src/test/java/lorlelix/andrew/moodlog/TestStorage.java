package lorlelix.andrew.moodlog;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * External storage for the tests of the database file jobs.
 */
final class TestStorage {

    private TestStorage() {
    }

    /**
     * Mounts Robolectric's external storage folder for this test, creates it and returns it.
     * Robolectric gives each test a new folder, while FileProvider keeps the roots it has read in
     * a static cache for the whole run; the cache is emptied so that the app's content URIs are
     * made for this test's folder.
     */
    static File prepare() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        sd.mkdirs();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        return sd;
    }
}
