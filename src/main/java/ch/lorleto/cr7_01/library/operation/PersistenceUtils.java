package ch.lorleto.cr7_01.library.operation;

import android.util.Base64;

import ch.lorleto.cr7_01.model.ContentImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns the state of persisted downloads into strings for their database rows: Base64
 * (Base64.DEFAULT) of an ObjectOutputStream. Model objects are written by their local storage id and
 * read back through a Queryable; collections as their size followed by the ids.
 */
@Singleton
public class PersistenceUtils {

	@Inject
	public PersistenceUtils() {
	}

	public String writeObjectForPersistence(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
	}

	public Object readPersistedObject(ObjectInputStream in) throws IOException {
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	/** The collections in list order; read them back in the same order. */
	public String writeObjectCollectionsForPersistence(List<? extends Collection<?>> collections) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		for (Collection<?> collection : collections) {
			writeCollection(out, collection);
		}
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
	}

	/** Reads the next collection into the given one; ids no longer found are skipped. */
	public <T> void readPersistedObjectCollection(ObjectInputStream in, Collection<T> collection, Queryable<T> queryable)
			throws IOException, SQLException {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			T object = queryable.queryForId(in.readUTF());
			if (object != null) {
				collection.add(object);
			}
		}
	}

	public String writeObjectMapForPersistence(Map<String, ? extends Collection<?>> map) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeInt(map.size());
		for (Map.Entry<String, ? extends Collection<?>> entry : map.entrySet()) {
			out.writeUTF(entry.getKey());
			writeCollection(out, entry.getValue());
		}
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
	}

	public <T> void readPersistedObjectMap(ObjectInputStream in, Map<String, ArrayList<T>> map, Queryable<T> queryable)
			throws IOException, SQLException {
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String key = in.readUTF();
			ArrayList<T> list = new ArrayList<T>();
			readPersistedObjectCollection(in, list, queryable);
			map.put(key, list);
		}
	}

	private void writeCollection(ObjectOutputStream out, Collection<?> collection) throws IOException {
		// a copy, as downloads may change the collection meanwhile
		List<Object> objects = new ArrayList<Object>(collection);
		out.writeInt(objects.size());
		for (Object object : objects) {
			out.writeUTF(((ContentImpl<?>) object).getLocalStorageId());
		}
	}
}
