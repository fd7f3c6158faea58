package ch.lorleto.cr7_01.configuration;

import android.content.res.Resources;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;

/**
 * Reads the settings shipped with the app (res/raw/settings.properties): "/"-path keys with text
 * values, except SupportedRenditions, which becomes a list of TargetDimension ("1024x768,..." as
 * wide x narrow). A system property "settings.<key>" replaces the shipped value.
 */
public class LocalSettingsReader {

	private static final String SUPPORTED_RENDITIONS = "SupportedRenditions";

	private final Resources _resources;

	@Inject
	public LocalSettingsReader(Resources resources) {
		_resources = resources;
	}

	/** A new mutable map on every call. */
	public Map<String, Object> getSettings() {
		Properties properties = new Properties();
		try (InputStream stream = _resources.openRawResource(R.raw.settings)) {
			properties.load(stream);
		} catch (IOException e) {
			throw new IllegalStateException("The settings shipped with the app cannot be read", e);
		}

		Map<String, Object> settings = new HashMap<String, Object>();
		for (String key : properties.stringPropertyNames()) {
			settings.put(key, System.getProperty("settings." + key, properties.getProperty(key)));
		}

		List<TargetDimension> renditions = new ArrayList<TargetDimension>();
		for (String rendition : ((String) settings.get(SUPPORTED_RENDITIONS)).split(",")) {
			String[] wideAndNarrow = rendition.trim().split("x");
			TargetDimension dimension = new TargetDimension();
			dimension.wideDimension = Integer.parseInt(wideAndNarrow[0]);
			dimension.narrowDimension = Integer.parseInt(wideAndNarrow[1]);
			renditions.add(dimension);
		}
		settings.put(SUPPORTED_RENDITIONS, renditions);
		return settings;
	}
}
