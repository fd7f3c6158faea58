package ch.lorleto.cr7_01;

import ch.lorleto.cr7_01.library.operation.FolioDownload;
import ch.lorleto.cr7_01.library.operation.FolioUpdate;
import ch.lorleto.cr7_01.library.operation.SectionDownload;
import ch.lorleto.cr7_01.library.operation.SectionUpdate;
import ch.lorleto.cr7_01.model.Article;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.OtherFolioPart;
import ch.lorleto.cr7_01.model.Section;
import ch.lorleto.cr7_01.persistence.ApplicationOpenHelper;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DataPersisterManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import store.StandInStore;

/**
 * Gives every Robolectric test the static state of a freshly started process, as the program expects. Robolectric
 * makes a new MainApplication (new data folder, new graph) for each test but keeps the classes, so their static fields
 * would still hold the previous test's app: OrmLite's process-wide open helper (the first test's database), the DAOs
 * cached on it, the app and the activity in front. The previous app's background threads would go on too (and could
 * cache a DAO of its database again): they are stopped first, as the end of its process would stop them.
 * Robolectric calls this (META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin) before it
 * creates each test's app, for every Robolectric test class.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

	/** Classes that cache their DAO (bound to one app's database and object cache) in a static field. */
	private static final Class<?>[] DAO_CACHES = { Folio.class, Section.class, Article.class, OtherFolioPart.class,
			FolioDownload.class, FolioUpdate.class, SectionDownload.class, SectionUpdate.class };

	@Override
	public void onSetupApplicationState() {
		try {
			MainApplication previous = MainApplication.getApplication();
			if (previous != null && previous.getApplicationGraph() != null) {
				Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
				pool.setAccessible(true);
				ExecutorService threads = (ExecutorService) pool.get(previous.getApplicationGraph().get(BackgroundExecutor.class));
				threads.shutdownNow();
				threads.awaitTermination(10, TimeUnit.SECONDS);
			}
			for (Class<?> type : DAO_CACHES) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && field.getType() == Dao.class) {
						set(field, null);
					}
				}
			}
			set(MainApplication.class.getDeclaredField("_application"), null);
			set(MainApplication.class.getDeclaredField("_currentActivity"), null);
			// The helper refuses a second instance per process; each test's app builds its own.
			Field helperCount = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
			helperCount.setAccessible(true);
			((AtomicInteger) helperCount.get(null)).set(0);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		OpenHelperManager.setHelper(null);
		DaoManager.clearCache();
		DataPersisterManager.clear();
		StandInStore.setPaid(false);
		ADMS_Measurement.HITS.clear();
	}

	private static void set(Field field, Object value) throws IllegalAccessException {
		field.setAccessible(true);
		field.set(null, value);
	}
}
